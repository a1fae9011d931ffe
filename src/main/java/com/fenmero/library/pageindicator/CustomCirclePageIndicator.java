/*
 * Adds nothing to CirclePageIndicator; its one constructor lets layouts inflate it from XML with
 * their attributes.
 */
package com.fenmero.library.pageindicator;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * Dot indicator of the partners' shop photos.
 */
public class CustomCirclePageIndicator extends CirclePageIndicator {

    public CustomCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
