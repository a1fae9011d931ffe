/*
 * Shows a dimmed dialog with the current category as a title and the category choices in a grid
 * below it. The constructor stores the dialog, the activity and the context in static fields. init
 * runs from onCreate: it sets up the window, binds the views, and then posts the grid and adapter
 * setup to the activity's UI thread. The static setCategory relies on those static fields, so it
 * acts on the most recently constructed dialog. It can only run after that dialog's init, because
 * init assigns category_tv.
 */
package com.fenmero.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmero.BaseDialog;
import com.fenmero.R;
import com.fenmero.shop.adapter.CategoryListRecyclerAdapter;

public class CategoryDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Set to the newest instance in the constructor; setCategory dismisses whichever dialog this
     * holds.
     */
    static Dialog dialog;
    static Context ctx;
    static Activity activity;
    String type, cur_category;
    String[] ar_item;

    static TextView category_tv;
    RecyclerView rv_category;
    RelativeLayout rl;
    LinearLayout ll;

    String new_category;

    public CategoryDialog(Activity activity, Context ctx, String type, String cur_category, String[] ar_item) {
        super(activity, ctx);
        this.dialog = this;
        this.activity = activity;
        this.ctx = ctx;
        this.type = type;
        this.cur_category = cur_category;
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
        setContentView(R.layout.dialog_category);

        rl = (RelativeLayout) findViewById(R.id.rl);
        ll = (LinearLayout) findViewById(R.id.ll);
        // ll gets the listener too, so it becomes clickable and takes its own taps; onClick then
        // ignores them and the dialog stays open.
        rl.setOnClickListener(this);
        ll.setOnClickListener(this);

        category_tv = (TextView) findViewById(R.id.category_tv);
        Typeface face = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Regular.ttf");
        category_tv.setTypeface(face);

        rv_category = (RecyclerView) findViewById(R.id.rv_category);

        Log.d("DDDDialog", type + ":" + cur_category + "\n" + ar_item);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                category_tv.setText("" + cur_category);

                GridLayoutManager gridLayoutManager = new GridLayoutManager(ctx, 2);
                // With two spans, positions 0 and 1 each fill a whole row and later items sit two
                // per row; six items give rows [0], [1], [2,3], [4,5].
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        switch (position) {
                            case 0:
                            case 1:
                                return 2;
                            default:
                                return 1;
                        }
                    }
                });

                rv_category.setLayoutManager(gridLayoutManager);

                CategoryListRecyclerAdapter adapter = new CategoryListRecyclerAdapter(ctx, ar_item, cur_category);
                rv_category.setAdapter(adapter);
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
     * title, forwards it to MoreActivity.setCategory, and dismisses the dialog held in the static
     * field.
     */
    public static void setCategory(String category) {
        category_tv.setText(category);
        MoreActivity.setCategory(category);
        dialog.dismiss();
    }
}
