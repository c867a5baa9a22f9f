// Stand-in for the Play services task-success wrapper, which no package registry serves here:
// src/main/java/com/google/android/gms/d/r.java queues it; it runs its listener on its Executor
// with the result when the task succeeded.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

final class m<TResult> implements p.Entry<TResult> {
  private final Executor executor;
  private final c<? super TResult> listener;

  m(Executor executor, c<? super TResult> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public void a(final e<TResult> task) {
    if (!task.b()) {
      return;
    }
    executor.execute(new Runnable() {
      @Override public void run() {
        listener.a(task.c());
      }
    });
  }
}
