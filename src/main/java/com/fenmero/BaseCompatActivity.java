/*
 * Base screen whose subclasses share state through static fields: the front activity and its
 * context, server addresses read from resources, loaded typefaces and one blocking loading dialog.
 * Each setContentView applies the light font to the text views under the content root and records
 * the activity. onResume records it again, so the static loading helpers attach their dialog to
 * the screen now in front. startBaseLoading and stopBaseLoading are called in pairs around a piece
 * of work, and isAnim keeps at most one dialog open.
 */
package com.fenmero;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class BaseCompatActivity extends AppCompatActivity {
    public static Context ctx;
    public static Activity currentActivity;
    // activity is the name the screens use for currentActivity.
    public static Activity activity;
    public static String server, img_server;
    /**
     * True from startBaseLoading until stopBaseLoading; a second start while it is true does
     * nothing.
     */
    public static boolean isAnim = false;
    public static BaseLoadingDialog bld;
    public static Handler loading_h;
    public static Runnable loading_r;
    public static Typeface tf_light, tf_regular;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        if(mTypeface == null) {
            mTypeface = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");
        }
        // Exposed for screens to use and reloaded on every setContentView, while mTypeface is
        // loaded once and then cached.
        tf_light = Typeface.createFromAsset(getAssets(), "FiraSans-Light.ttf");
        tf_regular = Typeface.createFromAsset(getAssets(), "FiraSans-Regular.ttf");
        setGlobalFont((ViewGroup) findViewById(android.R.id.content));

        currentActivity = this;
        activity = this;
        ctx = this;

        server = getResources().getString(R.string.server);
        img_server = getResources().getString(R.string.img_server);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to an older screen makes it the target of the next loading dialog and toast.
        currentActivity = this;
        activity = this;
        ctx = this;
    }

    private static Typeface mTypeface;

    /**
     * Walks the view tree depth first. Button and EditText are TextView subclasses, so they get
     * the font too, and a view that is neither kind is left alone.
     */
    public static void setGlobalFont(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView)
                ((TextView) child).setTypeface(mTypeface);
            else if (child instanceof ViewGroup)
                setGlobalFont((ViewGroup) child);
        }
    }

    /* *********************************************
     *                  Base Loading
     * ********************************************* */
    public static void startBaseLoading(){
        if(isAnim){
            return;
        }

        if(currentActivity == null || ctx == null) {
            Log.e("BaseLoading", "Error");
            return;
        }

        isAnim = true;
        bld = new BaseLoadingDialog(currentActivity, ctx);

        // Must come before show, because the dialog sets its content during onCreate and a window
        // feature can't be requested after that.
        bld.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bld.show();
    }

    public static void stopBaseLoading(){
        if(isAnim) {
            isAnim = false;

            if(bld.isShowing() && bld != null) {
                try { bld.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
            }
        }
    }

    /** A reply that can't be read or parsed: the loading stops and the error is shown. */
    public static void stopBaseLoading(Activity activity, final Exception e){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                stopBaseLoading();
                // The "" + prefix turns a null message into the text "null" instead of throwing.
                Toast.makeText(ctx, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
