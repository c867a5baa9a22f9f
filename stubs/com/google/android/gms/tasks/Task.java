// Stand-in for com.google.android.gms.tasks.Task of play-services-tasks, with the members that
// src/main/java/com/google/android/gms/tasks/CompletableTask.java overrides. The served Task cannot
// replace it: it has twelve abstract methods (isCanceled, getResult(Class), the Activity and
// no-Executor listener forms ...), of which CompletableTask implements seven.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
  /** True once the task has finished, with a result or a failure. */
  public abstract boolean isComplete();

  /** True once the task has finished with a result. */
  public abstract boolean isSuccessful();

  /**
   * The result; throws IllegalStateException before the end and RuntimeExecutionException when the
   * task failed.
   */
  public abstract TResult getResult();

  /** The failure, or null. */
  public abstract Exception getException();

  /** Runs the listener on the executor when the task finishes, however it ends. */
  public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);

  /** Runs the listener on the executor if the task fails. */
  public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

  /** Runs the listener on the executor with the result if the task succeeds. */
  public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);
}
