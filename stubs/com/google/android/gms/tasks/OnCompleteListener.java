// Stand-in for com.google.android.gms.tasks.OnCompleteListener of play-services-tasks, the listener
// type that src/main/java/com/google/android/gms/tasks/CompletableTask.java takes. The served one
// cannot replace it: its jar brings the served Task, which would clash with the stand-in Task.java.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
  /** Called with the finished task, whether it succeeded or failed. */
  void onComplete(Task<TResult> task);
}
