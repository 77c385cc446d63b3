/*
 * Stand-in for the pinch-zoom ImageView library that view/PinchableImageWithTags extends, which is
 * minified beyond recognition in the sources and not served here. A plain zoomable ImageView: the
 * drawable is fitted to the view (fit centre); pinch zooms (1x to 4x) about the fingers, a drag pans
 * while zoomed, a double tap goes back to 1x. The zoom matrix maps points of the unzoomed view to
 * where they are now shown; listeners hear of every layout and every zoom or pan.
 */
package pinchzoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PinchZoomImageView extends ImageView {

    public interface OnZoomListener {
        void onZoomChanged(PinchZoomImageView view);
    }

    private static final float MAX_ZOOM = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private final List<OnZoomListener> listeners = new ArrayList<>();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PinchZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public PinchZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinchZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentZoom();
                float factor = Math.max(1f / scale, Math.min(MAX_ZOOM / scale, detector.getScaleFactor()));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyZoom();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomMatrix.reset();
                applyZoom();
                return true;
            }
        });
    }

    /** The current zoom matrix, copied into out (a new matrix when out is null). */
    public Matrix getZoomMatrix(Matrix out) {
        Matrix result = out != null ? out : new Matrix();
        result.set(zoomMatrix);
        return result;
    }

    public void addOnZoomListener(OnZoomListener listener) {
        listeners.add(listener);
    }

    public void removeOnZoomListener(OnZoomListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyZoom();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyZoom();
    }

    private float currentZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Keeps the zoomed view over the view's own bounds, then shows the drawable through it. */
    private void applyZoom() {
        if (zoomMatrix == null) return;
        int width = getWidth();
        int height = getHeight();
        RectF shown = new RectF(0, 0, width, height);
        zoomMatrix.mapRect(shown);
        float dx = shown.left > 0 ? -shown.left : (shown.right < width ? width - shown.right : 0);
        float dy = shown.top > 0 ? -shown.top : (shown.bottom < height ? height - shown.bottom : 0);
        zoomMatrix.postTranslate(dx, dy);

        Drawable drawable = getDrawable();
        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            Matrix imageMatrix = new Matrix();
            imageMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
            imageMatrix.postConcat(zoomMatrix);
            setImageMatrix(imageMatrix);
        }
        for (OnZoomListener listener : new ArrayList<>(listeners)) {
            listener.onZoomChanged(this);
        }
    }
}
