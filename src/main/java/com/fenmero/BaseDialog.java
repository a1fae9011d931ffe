/*
 * Dialog base with a translucent, title-less theme that sets the light font on every text view of
 * any layout it is given. The font is loaded once into a static field through ctx, which only the
 * constructors taking a Context set. setGlobalFont then walks the content tree recursively, the
 * same way the activity version does.
 */
package com.fenmero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BaseDialog extends Dialog {
    Context ctx;
    Activity activity;

    public BaseDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
    }

    public BaseDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.ctx = context;
    }

    public BaseDialog(Activity activity, Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        this.ctx = context;
    }

    /* 'setContentView' override */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        if(mTypeface == null) {
            mTypeface = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
        }
        setGlobalFont((ViewGroup) findViewById(android.R.id.content));
    }

    private static Typeface mTypeface;

    /**
     * Separate from the copy in BaseCompatActivity; it reads this class's own cached font.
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
}
