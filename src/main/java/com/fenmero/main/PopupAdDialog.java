/*
 * Shows an advertising image in a dimmed dialog and reacts to taps on it. The constructor only
 * stores the activity, context, image path, link url and location id. onCreate calls init, which
 * sets up the window, binds the views, registers this class as their click listener and queues the
 * Glide image load. onClick then branches on the tapped view's id. close dismisses the dialog.
 * close_today asks for confirmation before saving today's date under "popup_date" in the "login"
 * preferences. The image either opens the link in a browser or hands location_id to
 * MainActivity.getDetailActivity.
 */
package com.fenmero.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.BaseDialog;
import com.fenmero.R;
import com.fenmero.library.MyanmarTime;

public class PopupAdDialog extends BaseDialog implements View.OnClickListener {
    RelativeLayout rl;
    LinearLayout ll;
    TextView close,close_today;
    /**
     * Each dialog keeps its own context; the constructor's this.ctx writes this field.
     */
    Context ctx;

    SharedPreferences sp_login;
    ImageView popup_iv;
    Activity activity;

    String url;
    String path;
    /**
     * A value of 0 makes an image tap open url; any other value is passed to
     * MainActivity.getDetailActivity once the dialog has been dismissed.
     */
    int location_id;
    public RequestManager mGlideRequestManager;

    public PopupAdDialog(Activity a,Context ctx,String path,String url ,int location_id) {
        super(a,ctx);
        this.activity = a;
        this.ctx = ctx;
        this.path = path;
        this.url =url;
        this.location_id = location_id;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

    }
    public void init() {
        // A fresh LayoutParams replaces the window's attributes; FLAG_DIM_BEHIND with dimAmount
        // 0.9 darkens whatever lies behind the dialog to 90 percent.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount=0.9f;
        getWindow().setAttributes(lp);
        setContentView(R.layout.dialog_popup_ad);

        // The close_today confirmation writes popup_date into this same "login" preferences file.
        sp_login = ctx.getSharedPreferences("login", Context.MODE_PRIVATE);

        rl = findViewById(R.id.rl);
        ll = findViewById(R.id.ll);
        close_today = findViewById(R.id.close_today);
        close = findViewById(R.id.close);
        popup_iv = findViewById(R.id.popup_iv);
        // rl and ll get this listener as well, but onClick has no case for their ids, so taps on
        // them change nothing.
        rl.setOnClickListener(this);
        ll.setOnClickListener(this);
        close_today.setOnClickListener(this);
        close.setOnClickListener(this);

        try {
            mGlideRequestManager = Glide.with(ctx);
            // The Handler belongs to the thread running onCreate, so the posted load runs after
            // the current work on that thread, once the content view is in place. thumbnail(0.1f)
            // shows a tenth-size copy while the full image loads.
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    mGlideRequestManager
                            .load(path)
                            .thumbnail(0.1f)
                            .into(popup_iv);
                }
            });

        }catch (IllegalArgumentException ie){
            // An IllegalArgumentException from the Glide setup is only printed; init goes on and
            // the image still gets its click listener below.
            ie.printStackTrace();
        }

        popup_iv.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_today:
                // The confirmation is a separate AlertDialog built on ctx. "Yes" commits the date
                // synchronously and closes this popup; "Cancel" only closes the confirmation.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Are you sure Don't show this Popup in today?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MyanmarTime myanmarTime = new MyanmarTime();
                                sp_login.edit().putInt("popup_date",myanmarTime.getTodayDate(ctx)).commit();
                                dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                final AlertDialog alert = builder.create();
                // The buttons and the message view exist only once the dialog is shown, so the
                // colours and the FiraSans-Light font are applied in the show listener rather than
                // before show().
                alert.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.dark_grey));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                        TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                        Typeface font = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(font);
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(font);
                        messageText.setTypeface(font);
                        messageText.setTextColor(Color.rgb(00, 00, 00));
                    }
                });
                alert.getWindow().setBackgroundDrawableResource(R.color.white);
                alert.show();
                break;
            case R.id.close:
                dismiss();
                break;
            case R.id.popup_iv:

                // With location_id 0 and an empty url, the tap does nothing and the dialog stays
                // open.
                if(location_id==0){
                    if(!url.equals("")){
                        Uri uriUr = Uri.parse(url);
                        Intent lauchBrowser = new Intent(Intent.ACTION_VIEW,uriUr);
                        activity.startActivity(lauchBrowser);
                    }
                }else{

                    dismiss();
                    MainActivity.getDetailActivity(location_id);
                }


                break;
        }
    }

}
