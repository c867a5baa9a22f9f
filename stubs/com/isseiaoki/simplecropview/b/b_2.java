// Stand-in for the crop callback of the crop view library, which no package registry serves here:
// popCrop passes one to CropImageView.a(b_2) and gets a(Bitmap) with the crop or a(Throwable).
package com.isseiaoki.simplecropview.b;

import android.graphics.Bitmap;

public interface b_2 {
  /** The cropped image. */
  void a(Bitmap cropped);

  /** The crop failed, e.g. there was no image. */
  void a(Throwable error);
}
