/*
 * Zoom state is a factor plus a matrix that is drawn only while the view runs in MATRIX scale
 * type; at factor 1 the matrix is cleared and the resting scale type returns. Pinches and double
 * taps go through zoomBy, which seeds the matrix from the resting display, clamps the factor to
 * 1..4 and then re-fits the image with keepInside. Each touch event feeds both gesture detectors
 * before single-finger drags pan the matrix.
 */
package com.lordera.agent.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that can be zoomed with a pinch or a double tap and panned while zoomed. At rest it
 * shows the image with its own scale type; while zoomed it switches to a matrix built on top of
 * that. A single tap is a click.
 */
public class PeldavikZoomableImageView extends AppCompatImageView {

    private static final String TAG = PeldavikZoomableImageView.class.getSimpleName();
    /**
     * Upper bound of zoom, measured against the resting display rather than the raw image size.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Only shown while the scale type is MATRIX; zoomBy seeds it from the resting image matrix and
     * resetZoom clears it.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Scale type to go back to when zoom returns to 1; setScaleType skips MATRIX when storing it.
     */
    private ScaleType restingScaleType;
    /**
     * 1 means unzoomed; the gesture code treats any value above 1 as zoomed and allows panning.
     */
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    private OnTouchImageViewListener touchListener;

    public interface OnTouchImageViewListener {
        void onMove();
    }

    public PeldavikZoomableImageView(Context context) {
        this(context, null);
    }

    public PeldavikZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Picks up the scale type the super constructor applied from the layout attributes.
        restingScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: any zoom returns to rest, otherwise it zooms 2.5 times
                // around the tap point.
                if (zoom > 1f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.touchListener = listener;
    }

    /**
     * Logs the current zoom and offset, for debugging.
     */
    public void printMatrixInfo() {
        getImageMatrix().getValues(values);
        Log.d(TAG, "scale: " + values[Matrix.MSCALE_X] + " x: " + values[Matrix.MTRANS_X]
                + " y: " + values[Matrix.MTRANS_Y] + " zoom: " + zoom);
    }

    /**
     * An outside change to a non-matrix scale type becomes the new resting type and drops the zoom
     * factor to 1.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        if (scaleType != ScaleType.MATRIX) {
            restingScaleType = scaleType;
            zoom = 1f;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image starts unzoomed. The detectors are null while the super constructor runs.
        if (scaleDetector != null && zoom != 1f) resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so pinch and tap recognition run alongside the pan
        // handling below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only while zoomed, outside a pinch and with one finger, so the pinch's own
                // movement isn't applied twice.
                if (zoom > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                    setImageMatrix(zoomMatrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the pan from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // The listener hears about every event, downs and taps included, not only moves.
        if (touchListener != null) touchListener.onMove();
        // Returning true claims the whole gesture, so the moves and ups after the down reach this
        // view.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) return;
        if (getScaleType() != ScaleType.MATRIX) {
            // Starts from what the resting scale type shows.
            zoomMatrix.set(getImageMatrix());
            super.setScaleType(ScaleType.MATRIX);
        }
        // Clamps the total zoom and scales the matrix only by the remaining step: at zoom 3 a
        // factor of 2 gives target 4 and a step of 4/3.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float applied = target / zoom;
        zoom = target;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        // Pinching back to 1 or below restores the resting scale type instead of keeping a matrix.
        if (zoom <= 1f) {
            resetZoom();
            return;
        }
        keepInside();
        setImageMatrix(zoomMatrix);
    }

    private void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        super.setScaleType(restingScaleType);
    }

    /**
     * Centres an image smaller than the view and keeps a larger one covering it.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        zoomMatrix.mapRect(bounds);
        float width = getWidth();
        float height = getHeight();
        float dx = 0;
        float dy = 0;
        // For a 1000 px wide view, an image mapped to 800 px with left 50 gets dx 50 and sits
        // centred at left 100; a 2000 px image with left 100 gets dx -100 so its edge meets the
        // view's.
        if (bounds.width() <= width) {
            dx = (width - bounds.width()) / 2 - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < width) {
            dx = width - bounds.right;
        }
        if (bounds.height() <= height) {
            dy = (height - bounds.height()) / 2 - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < height) {
            dy = height - bounds.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
    }
}
