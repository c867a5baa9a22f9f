// Stand-in for com.google.android.gms.tasks.OnFailureListener of play-services-tasks, the listener
// type that src/main/java/com/google/android/gms/tasks/CompletableTask.java takes. The served one
// cannot replace it: its jar brings the served Task, which would clash with the stand-in Task.java.
package com.google.android.gms.tasks;

public interface OnFailureListener {
  /** Called with the exception the task failed with. */
  void onFailure(Exception exception);
}
