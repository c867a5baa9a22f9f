// Stand-in for the Play services precondition helper, which no package registry serves here:
// written from its calls in src/main/java/com/google/android/gms/d/r.java.
package com.google.android.gms.common.internal;

public final class ag {
  private ag() {}

  /** State check: throws IllegalStateException with the message when the condition is false. */
  public static void a(boolean condition, Object message) {
    if (!condition) {
      throw new IllegalStateException(String.valueOf(message));
    }
  }

  /** Null check: throws NullPointerException with the message when the reference is null. */
  public static <T> T a(T reference, Object message) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(message));
    }
    return reference;
  }
}
