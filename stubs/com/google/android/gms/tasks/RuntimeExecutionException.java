// Stand-in for com.google.android.gms.tasks.RuntimeExecutionException of play-services-tasks, which
// src/main/java/com/google/android/gms/tasks/CompletableTask.java throws from getResult() with the
// failure. The served one cannot replace it: its jar brings the served Task, which would clash with
// the stand-in Task.java.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public RuntimeExecutionException(Throwable cause) {
    super(cause);
  }
}
