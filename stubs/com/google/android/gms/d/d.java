// Stand-in for the Play services exception for a failed task's result, which no package registry
// serves here: src/main/java/com/google/android/gms/d/r.java throws it from c() with the failure.
package com.google.android.gms.d;

public final class d extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public d(Throwable cause) {
    super(cause);
  }
}
