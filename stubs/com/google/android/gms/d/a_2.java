// Stand-in for the Play services task-complete listener, which no package registry serves here:
// the listener type that src/main/java/com/google/android/gms/d/r.java takes.
package com.google.android.gms.d;

public interface a_2<TResult> {
  /** Called with the finished task, whether it succeeded or failed. */
  void a(e<TResult> task);
}
