// Stand-in for the PhotoView fling listener, which no package registry serves here: the
// popGalleryPub and popGalleryPvt popups set one on their PhotoView to change photos on a fling.
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
  /** A one-finger fling from e1 to e2; returns true if handled. */
  boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
