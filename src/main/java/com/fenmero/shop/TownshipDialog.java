/*
 * Shows a dimmed dialog with the current township as a title and the township choices in a grid
 * below it. The constructor stores the dialog, the activity and the context in static fields. init
 * runs from onCreate: it sets up the window, binds the views, and then posts the grid and adapter
 * setup to the activity's UI thread. The static setTownship relies on those static fields, so it
 * acts on the most recently constructed dialog. It can only run after that dialog's init, because
 * init assigns township_tv.
 */
package com.fenmero.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmero.BaseDialog;
import com.fenmero.R;
import com.fenmero.shop.adapter.TownshipListRecyclerAdapter;

public class TownshipDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Set to the newest instance in the constructor; setTownship dismisses whichever dialog this
     * holds.
     */
    static Dialog dialog;
    static Context ctx;
    static Activity activity;
    String cur_township;
    String[] ar_item;

    static TextView township_tv;
    RecyclerView rv_township;
    RelativeLayout rl;
    LinearLayout ll;

    String new_township;

    public TownshipDialog(Activity activity, Context ctx, String cur_township, String[] ar_item) {
        super(activity, ctx);
        this.dialog = this;
        this.activity = activity;
        this.ctx = ctx;
        this.cur_township = cur_township;
        this.ar_item = ar_item;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        init();
    }

    public void init() {
        // The fresh LayoutParams sets only the dim flag and a dim amount of 0.4 on the 0 to 1
        // scale, before the content view is inflated.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);
        setContentView(R.layout.dialog_township);

        rl = (RelativeLayout) findViewById(R.id.rl);
        ll = (LinearLayout) findViewById(R.id.ll);
        // ll gets the listener too, so it becomes clickable and takes its own taps; onClick then
        // ignores them and the dialog stays open.
        rl.setOnClickListener(this);
        ll.setOnClickListener(this);

        township_tv = (TextView) findViewById(R.id.township_tv);
        Typeface face = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Regular.ttf");
        township_tv.setTypeface(face);

        rv_township = (RecyclerView) findViewById(R.id.rv_township);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                township_tv.setText("" + cur_township);

                GridLayoutManager gridLayoutManager = new GridLayoutManager(ctx, 2);
                // Only position 0 fills a whole row and all later items sit two per row; five
                // items give rows [0], [1,2], [3,4].
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        switch (position) {
                            case 0:
                                return 2;
                            default:
                                return 1;
                        }
                    }
                });

                rv_township.setLayoutManager(gridLayoutManager);

                TownshipListRecyclerAdapter adapter = new TownshipListRecyclerAdapter(ctx, ar_item, cur_township);
                rv_township.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only a tap on rl, outside the ll panel, closes the dialog.
        if (v.getId() == R.id.rl) {
            if (v.getId() != R.id.ll) {
                dismiss();
            }
        }
    }

    /**
     * Static so it can be called without a reference to the dialog. It shows the choice in the
     * title, forwards it to MoreActivity.setTownship, and dismisses the dialog held in the static
     * field.
     */
    public static void setTownship(String township) {
        township_tv.setText(township);
        MoreActivity.setTownship(township);
        dialog.dismiss();
    }

}
