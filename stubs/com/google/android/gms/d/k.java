// Stand-in for the Play services task-failure wrapper, which no package registry serves here:
// src/main/java/com/google/android/gms/d/r.java queues it; it runs its listener on its Executor
// when the task failed.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

final class k<TResult> implements p.Entry<TResult> {
  private final Executor executor;
  private final b_2 listener;

  k(Executor executor, b_2 listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public void a(final e<TResult> task) {
    if (task.b()) {
      return;
    }
    executor.execute(new Runnable() {
      @Override public void run() {
        listener.a(task.d());
      }
    });
  }
}
