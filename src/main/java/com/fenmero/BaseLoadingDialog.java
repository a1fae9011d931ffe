/*
 * Loading dialog that dims the screen behind it and shows a fixed loading layout once it is
 * created. BaseCompatActivity builds it with the two-argument constructor, then shows and
 * dismisses it.
 */
package com.fenmero;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class BaseLoadingDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Static, and it hides BaseDialog's ctx, so each two-argument construction overwrites it for
     * every instance.
     */
    static Context ctx;
    Activity activity;

    public BaseLoadingDialog(Activity activity){
        super(activity);
    }

    public BaseLoadingDialog(Context context){
        super(context);
    }

    public BaseLoadingDialog(Activity activity, Context context) {
        super(activity, context);
        this.activity = activity;
        this.ctx = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init(){
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // A fresh LayoutParams replaces the window's attributes; a dimAmount of 0.5 darkens the
        // content behind the dialog by half.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_base_loading);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        }
        return false;
    }
}
