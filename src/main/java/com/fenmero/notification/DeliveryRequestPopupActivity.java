/*
 * Shows a dimmed, title-less delivery request popup that can wake the screen and appear over the
 * lock screen. onCreate sets up the window, layout and inherited activity fields, then init wires
 * the button and reads the optional order_id extra. A tap finishes the task's activities, starts
 * MainActivity and, 100 ms later, hands order_id to MainActivity.goDeliveryList; destroying the
 * screen cancels the matching notification.
 */
package com.fenmero.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.MainActivity;

/**
 * The rider's popup for a pushed delivery request: title-less and dimmed, it can show over the lock
 * screen. Its button reopens MainActivity and then opens the delivery list at "order_id".
 */
public class DeliveryRequestPopupActivity extends BaseCompatActivity implements View.OnClickListener {

    TextView button;
    String order_id;
    SharedPreferences sp_login;
    String google_key;
    NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // dimAmount runs from 0 (no dim) to 1 (black); 0.7 strongly darkens what lies behind the
        // popup.
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.activity_delivery_request);
        // These flags let the popup turn the screen on and appear above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager
                .LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        activity = this;
        ctx = this;

        sp_login = getSharedPreferences("login", MODE_PRIVATE);

        google_key = getResources().getString(R.string.google_maps_key);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        init();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Resuming points the inherited activity and ctx fields back at this screen, as onCreate
        // does, in case another screen changed them meanwhile.
        activity = this;
        ctx = this;
    }

    public void init(){
        button = (TextView) findViewById(R.id.button);
        button.setOnClickListener(this);

        // Without the extra, order_id stays null and the button only reopens MainActivity.
        if (getIntent().hasExtra("order_id")) {
            order_id = getIntent().getExtras().getString("order_id");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            // Closes every activity in this task so that MainActivity starts fresh.
            finishAffinity();
            // ctx still refers to this activity, which can start the next screen while it
            // finishes.
            startActivity(new Intent(ctx, MainActivity.class));
            // The 100 ms delay gives MainActivity time to start before goDeliveryList runs. order_id
            // must be a decimal int string, or Integer.valueOf throws NumberFormatException.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (order_id != null) {
                        MainActivity.goDeliveryList(Integer.valueOf(order_id));
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Only removes a notification that was posted under this same id.
        notificationManager.cancel(91892794);
    }

}
