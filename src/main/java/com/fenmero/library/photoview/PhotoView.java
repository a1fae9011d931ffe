/*
 * Zooms and pans an image with two matrices: base, the image matrix of the original scale type
 * captured when zooming starts, and zoom, the user's scale and shift on top of it. The gesture
 * detectors fed by onTouchEvent call zoomBy or shift zoom directly, and both paths end in apply,
 * which clamps zoom and shows base followed by zoom as a MATRIX image. When zoom falls back to
 * scale 1 it is reset and the original scale type is restored.
 */
package com.fenmero.library.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable image of the picture viewer: pinch or double-tap to zoom, drag to pan. While the image
 * is not zoomed, swipes go on to the ViewPager around it.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 3f;

    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private ScaleType baseType;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above scale 1 the factor is 1/scale, which goes straight back to 1; at scale 1
                // it is 2, so taps go 1 → 2 → 1.
                zoomBy(getScale() > 1f ? 1f / getScale() : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() <= 1f) {
                    return false;
                }
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    float getScale() {
        float[] values = new float[9];
        zoom.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // The factor is clamped so the result stays within 1..MAX_SCALE: at scale 2 a pinch factor
        // of 2 is cut to 1.5, which gives 3.
        factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
        // Only the first step of a zoom captures base and the old scale type; once MATRIX is set,
        // base stays fixed until the zoom ends.
        if (getScaleType() != ScaleType.MATRIX) {
            baseType = getScaleType();
            base.set(getImageMatrix());
        }
        zoom.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /** Keeps the zoomed view's edges outside the view, then shows base followed by zoom. */
    private void apply() {
        float[] values = new float[9];
        zoom.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        if (scale <= 1f) {
            zoom.reset();
            setScaleType(baseType);
            return;
        }
        // The shift stays between size × (1 − scale) and 0, so no gap shows at an edge: at scale 2
        // in a 500 px wide view, x stays within −500..0.
        values[Matrix.MTRANS_X] = Math.max(getWidth() * (1 - scale), Math.min(0, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(getHeight() * (1 - scale), Math.min(0, values[Matrix.MTRANS_Y]));
        zoom.setValues(values);
        Matrix shown = new Matrix(base);
        shown.postConcat(zoom);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(shown);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        return true;
    }
}
