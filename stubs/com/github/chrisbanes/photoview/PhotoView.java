// Stand-in for PhotoView, a zoomable ImageView which no package registry serves here: the photo
// popups (popGalleryPub, popGalleryPvt, popPhotoZoom) put it in their layouts, set its image and
// a fling listener. It fits the image in the view; a double tap toggles 1x/2x at the tap, a pinch
// zooms (1x to 4x), a drag pans a zoomed image, a single tap clicks, a one-finger fling goes to
// the OnSingleFlingListener.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
  /**
   * Pinch zoom stops at 4x in this stub, whereas PhotoView's default maximum scale is 3x, with a
   * middle step of 1.75x.
   */
  private static final float MAX_SCALE = 4f;
  private static final float DOUBLE_TAP_SCALE = 2f;

  private Matrix baseMatrix;
  private Matrix zoomMatrix;
  private float scale = 1f;
  private GestureDetector gestures;
  private ScaleGestureDetector scaleGestures;
  private OnSingleFlingListener flingListener;

  public PhotoView(Context context) {
    this(context, null);
  }

  public PhotoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    baseMatrix = new Matrix();
    zoomMatrix = new Matrix();
    super.setScaleType(ScaleType.MATRIX);
    gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        return performClick();
      }

      // A double tap toggles between 1x and 2x at once here, unlike PhotoView, which steps through
      // its middle and maximum scales with an animation.
      @Override public boolean onDoubleTap(MotionEvent e) {
        if (scale > 1.01f) {
          zoomMatrix.reset();
          scale = 1f;
        } else {
          zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
          scale = DOUBLE_TAP_SCALE;
        }
        applyMatrix();
        return true;
      }

      @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        if (scale <= 1f || scaleGestures.isInProgress()) {
          return false;
        }
        // A zoomed image pans only while the finger drags; unlike PhotoView, a fling does not
        // carry the pan on with momentum.
        zoomMatrix.postTranslate(-dx, -dy);
        applyMatrix();
        return true;
      }

      @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        // This stub passes a fling to the listener at any zoom, whereas PhotoView passes it only
        // when the image is at its minimum scale.
        if (flingListener == null || scaleGestures.isInProgress()
            || e1 == null || e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
          return false;
        }
        return flingListener.onFling(e1, e2, vx, vy);
      }
    });
    scaleGestures = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override public boolean onScale(ScaleGestureDetector detector) {
            float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
            float factor = target / scale;
            zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            scale = target;
            applyMatrix();
            return true;
          }
        });
    resetZoom();
  }

  public void setOnSingleFlingListener(OnSingleFlingListener listener) {
    flingListener = listener;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    resetZoom();
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    resetZoom();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    resetZoom();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && scale > 1f && getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(true);
    }
    scaleGestures.onTouchEvent(event);
    gestures.onTouchEvent(event);
    return true;
  }

  /** Shows the whole image fitted and centred, at 1x. */
  private void resetZoom() {
    if (zoomMatrix == null) {
      return; // called by ImageView's constructor before this one ran
    }
    zoomMatrix.reset();
    scale = 1f;
    baseMatrix.reset();
    Drawable drawable = getDrawable();
    int vw = getWidth() - getPaddingLeft() - getPaddingRight();
    int vh = getHeight() - getPaddingTop() - getPaddingBottom();
    if (drawable != null && vw > 0 && vh > 0
        && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
      baseMatrix.setRectToRect(
          new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
          new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
    }
    applyMatrix();
  }

  /** Keeps the zoomed image centred when smaller than the view, or covering it when larger. */
  private void applyMatrix() {
    Matrix draw = new Matrix(baseMatrix);
    draw.postConcat(zoomMatrix);
    Drawable drawable = getDrawable();
    float vw = getWidth() - getPaddingLeft() - getPaddingRight();
    float vh = getHeight() - getPaddingTop() - getPaddingBottom();
    if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
        && vw > 0 && vh > 0) {
      RectF r = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      draw.mapRect(r);
      float dx = shift(r.left, r.right, vw);
      float dy = shift(r.top, r.bottom, vh);
      zoomMatrix.postTranslate(dx, dy);
      draw.postTranslate(dx, dy);
    }
    setImageMatrix(draw);
  }

  private static float shift(float start, float end, float size) {
    float length = end - start;
    if (length <= size) {
      return (size - length) / 2f - start;
    }
    if (start > 0) {
      return -start;
    }
    if (end < size) {
      return size - end;
    }
    return 0f;
  }
}
