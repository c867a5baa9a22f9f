// Stand-in for the OnSuccessListener entry inside play-services-tasks (not public there):
// src/main/java/com/google/android/gms/tasks/CompletableTask.java queues it; it runs its listener on
// its Executor with the result when the task succeeded. The served jar cannot replace it: it would
// bring the served Task, which clashes with the stand-in Task.java.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class SuccessListenerEntry<TResult> implements ListenerQueue.Entry<TResult> {
  private final Executor executor;
  private final OnSuccessListener<? super TResult> listener;

  SuccessListenerEntry(Executor executor, OnSuccessListener<? super TResult> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public void onComplete(final Task<TResult> task) {
    if (!task.isSuccessful()) {
      return;
    }
    executor.execute(new Runnable() {
      @Override public void run() {
        listener.onSuccess(task.getResult());
      }
    });
  }
}
