// Stand-in for the Play services task-complete wrapper, which no package registry serves here:
// src/main/java/com/google/android/gms/d/r.java queues it; it runs its listener on its Executor.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

final class i<TResult> implements p.Entry<TResult> {
  private final Executor executor;
  private final a_2<TResult> listener;

  i(Executor executor, a_2<TResult> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public void a(final e<TResult> task) {
    executor.execute(new Runnable() {
      @Override public void run() {
        listener.a(task);
      }
    });
  }
}
