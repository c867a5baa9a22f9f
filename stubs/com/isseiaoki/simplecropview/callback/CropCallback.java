// Stand-in for SimpleCropView's crop callback, which no package registry serves here: popCrop
// passes one to CropImageView.cropAsync(CropCallback) and gets onSuccess(Bitmap) with the crop or
// onError(Throwable).
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
  /** The cropped image. */
  void onSuccess(Bitmap cropped);

  /** The crop failed, e.g. there was no image. */
  void onError(Throwable error);
}
