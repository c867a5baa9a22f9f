// Stand-in for SimpleCropView's CropImageView, which no package registry serves here: popCrop
// (layout id crop_image_source) sets a bitmap, a CropMode, output size settings and asks for the
// crop. The view shows the image with the crop frame drawn over it. The frame starts as
// the centred largest square (SQUARE) or the whole image (FREE); a drag moves the square, or in
// FREE mode draws a new frame from where it starts to where it ends.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;

public class CropImageView extends ImageView {
  public enum CropMode { SQUARE, FREE }

  private static final float MIN_FRAME = 16f; // smallest frame side, in image pixels

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint shadePaint = new Paint();

  private Bitmap source;
  private CropMode cropMode = CropMode.FREE;
  private RectF frame; // in source-bitmap pixels; null until there is an image
  private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
  private int compressQuality = 100;
  private int outputWidth;
  private int maxOutputWidth;
  private int maxOutputHeight;

  private float dragStartX;
  private float dragStartY;
  private RectF dragStartFrame;

  public CropImageView(Context context) {
    this(context, null);
  }

  public CropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.FIT_CENTER);
    float density = context.getResources().getDisplayMetrics().density;
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setStrokeWidth(2f * density);
    framePaint.setColor(Color.WHITE);
    shadePaint.setColor(0x88000000);
  }

  /** Shows the bitmap and keeps it as the image to crop; the frame starts over. */
  @Override
  public void setImageBitmap(Bitmap bitmap) {
    source = bitmap;
    frame = defaultFrame();
    super.setImageBitmap(bitmap);
  }

  public void setCropMode(CropMode mode) {
    cropMode = mode == null ? CropMode.FREE : mode;
    frame = defaultFrame();
    invalidate();
  }

  /** Kept with the crop settings; the crop is handed back as a Bitmap, left to the caller to encode. */
  public void setCompressFormat(Bitmap.CompressFormat format) {
    compressFormat = format;
  }

  /** Kept with the crop settings; the crop is handed back as a Bitmap, left to the caller to encode. */
  public void setCompressQuality(int quality) {
    compressQuality = quality;
  }

  /**
   * The crop cropAsync hands back is scaled to this width, keeping its shape. Replaces
   * setOutputMaxSize.
   */
  public void setOutputWidth(int width) {
    outputWidth = width;
    maxOutputWidth = 0;
    maxOutputHeight = 0;
  }

  /** The crop cropAsync hands back is scaled down to fit in this size. Replaces setOutputWidth. */
  public void setOutputMaxSize(int maxWidth, int maxHeight) {
    maxOutputWidth = maxWidth;
    maxOutputHeight = maxHeight;
    outputWidth = 0;
  }

  /** The framed part of the image at the image's own resolution, or null when there is no image. */
  public Bitmap getCroppedBitmap() {
    if (source == null || frame == null) {
      return null;
    }
    int left = clamp(Math.round(frame.left), 0, source.getWidth() - 1);
    int top = clamp(Math.round(frame.top), 0, source.getHeight() - 1);
    int width = clamp(Math.round(frame.width()), 1, source.getWidth() - left);
    int height = clamp(Math.round(frame.height()), 1, source.getHeight() - top);
    return Bitmap.createBitmap(source, left, top, width, height);
  }

  /**
   * Crops, scales to the output width or into the maximum size set, and calls back on the main
   * thread: callback.onSuccess(Bitmap) with the result, callback.onError(Throwable) when there is
   * no image.
   */
  public void cropAsync(final CropCallback callback) {
    Bitmap result;
    Throwable error = null;
    try {
      result = scaleForOutput(getCroppedBitmap());
      if (result == null) {
        error = new IllegalStateException("No image to crop");
      }
    } catch (RuntimeException | OutOfMemoryError e) {
      result = null;
      error = e;
    }
    final Bitmap done = result;
    final Throwable failure = error;
    mainHandler.post(new Runnable() {
      @Override public void run() {
        if (failure != null) {
          callback.onError(failure);
        } else {
          callback.onSuccess(done);
        }
      }
    });
  }

  private Bitmap scaleForOutput(Bitmap cropped) {
    if (cropped == null) {
      return null;
    }
    int w = cropped.getWidth();
    int h = cropped.getHeight();
    if (outputWidth > 0 && outputWidth != w) {
      int outH = Math.max(1, Math.round((float) h * outputWidth / w));
      return Bitmap.createScaledBitmap(cropped, outputWidth, outH, true);
    }
    if (maxOutputWidth > 0 && maxOutputHeight > 0 && (w > maxOutputWidth || h > maxOutputHeight)) {
      float ratio = Math.min((float) maxOutputWidth / w, (float) maxOutputHeight / h);
      return Bitmap.createScaledBitmap(cropped,
          Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
    }
    return cropped;
  }

  private RectF defaultFrame() {
    if (source == null) {
      return null;
    }
    float w = source.getWidth();
    float h = source.getHeight();
    if (cropMode == CropMode.SQUARE) {
      float side = Math.min(w, h);
      return new RectF((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
    }
    return new RectF(0, 0, w, h);
  }

  /** Maps source-bitmap pixels to view pixels, as ImageView draws the image. */
  private Matrix imageToView() {
    Drawable drawable = getDrawable();
    if (source == null || drawable == null
        || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      return null;
    }
    Matrix m = new Matrix();
    m.setScale((float) drawable.getIntrinsicWidth() / source.getWidth(),
        (float) drawable.getIntrinsicHeight() / source.getHeight());
    m.postConcat(getImageMatrix());
    m.postTranslate(getPaddingLeft(), getPaddingTop());
    return m;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Matrix toView = imageToView();
    if (toView == null || frame == null) {
      return;
    }
    RectF image = new RectF(0, 0, source.getWidth(), source.getHeight());
    RectF box = new RectF(frame);
    toView.mapRect(image);
    toView.mapRect(box);
    canvas.drawRect(image.left, image.top, image.right, box.top, shadePaint);
    canvas.drawRect(image.left, box.bottom, image.right, image.bottom, shadePaint);
    canvas.drawRect(image.left, box.top, box.left, box.bottom, shadePaint);
    canvas.drawRect(box.right, box.top, image.right, box.bottom, shadePaint);
    canvas.drawRect(box, framePaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Matrix toView = imageToView();
    Matrix toImage = new Matrix();
    if (toView == null || frame == null || !toView.invert(toImage)) {
      return super.onTouchEvent(event);
    }
    float[] p = {event.getX(), event.getY()};
    toImage.mapPoints(p);
    float x = clamp(p[0], 0, source.getWidth());
    float y = clamp(p[1], 0, source.getHeight());
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        dragStartX = x;
        dragStartY = y;
        dragStartFrame = new RectF(frame);
        if (getParent() != null) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        if (dragStartFrame == null) {
          return true;
        }
        if (cropMode == CropMode.SQUARE) {
          float dx = clamp(x - dragStartX, -dragStartFrame.left,
              source.getWidth() - dragStartFrame.right);
          float dy = clamp(y - dragStartY, -dragStartFrame.top,
              source.getHeight() - dragStartFrame.bottom);
          frame = new RectF(dragStartFrame);
          frame.offset(dx, dy);
        } else {
          RectF drawn = new RectF(Math.min(dragStartX, x), Math.min(dragStartY, y),
              Math.max(dragStartX, x), Math.max(dragStartY, y));
          boolean bigEnough = drawn.width() >= MIN_FRAME && drawn.height() >= MIN_FRAME;
          frame = bigEnough ? drawn : new RectF(dragStartFrame);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          dragStartFrame = null;
        }
        invalidate();
        return true;
      case MotionEvent.ACTION_CANCEL:
        if (dragStartFrame != null) {
          frame = dragStartFrame;
          dragStartFrame = null;
          invalidate();
        }
        return true;
      default:
        return true;
    }
  }

  private static int clamp(int v, int min, int max) {
    return Math.max(min, Math.min(max, v));
  }

  private static float clamp(float v, float min, float max) {
    return Math.max(min, Math.min(max, v));
  }
}
