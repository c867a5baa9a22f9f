// Stand-in for com.google.android.gms.common.internal.Preconditions of play-services-basement:
// written from its calls in src/main/java/com/google/android/gms/tasks/CompletableTask.java.
package com.google.android.gms.common.internal;

public final class Preconditions {
  private Preconditions() {}

  /** State check: throws IllegalStateException with the message when the condition is false. */
  public static void checkState(boolean condition, Object message) {
    if (!condition) {
      throw new IllegalStateException(String.valueOf(message));
    }
  }

  /** Null check: throws NullPointerException with the message when the reference is null. */
  public static <T> T checkNotNull(T reference, Object message) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(message));
    }
    return reference;
  }
}
