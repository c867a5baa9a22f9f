// Stand-in for the Play services task-failure listener, which no package registry serves here:
// the listener type that src/main/java/com/google/android/gms/d/r.java takes.
package com.google.android.gms.d;

public interface b_2 {
  /** Called with the exception the task failed with. */
  void a(Exception exception);
}
