// Stand-in for the OnCompleteListener entry inside play-services-tasks (not public there):
// src/main/java/com/google/android/gms/tasks/CompletableTask.java queues it; it runs its listener on
// its Executor. The served jar cannot replace it: it would bring the served Task, which clashes with
// the stand-in Task.java.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class CompleteListenerEntry<TResult> implements ListenerQueue.Entry<TResult> {
  private final Executor executor;
  private final OnCompleteListener<TResult> listener;

  CompleteListenerEntry(Executor executor, OnCompleteListener<TResult> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public void onComplete(final Task<TResult> task) {
    executor.execute(new Runnable() {
      @Override public void run() {
        listener.onComplete(task);
      }
    });
  }
}
