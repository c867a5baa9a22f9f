// Stand-in for the Play services task-success listener, which no package registry serves here:
// the listener type that src/main/java/com/google/android/gms/d/r.java takes.
package com.google.android.gms.d;

public interface c<TResult> {
  /** Called with the task's result. */
  void a(TResult result);
}
