// Stand-in for the Play services listener queue of a task, which no package registry serves here:
// src/main/java/com/google/android/gms/d/r.java adds wrappers (i, k, m) with a(Entry) and, once the
// task has finished, hands itself to a(e) to run every queued wrapper once.
package com.google.android.gms.d;

import java.util.ArrayDeque;
import java.util.Queue;

final class p<TResult> {
  /** A queued listener: told about the finished task. */
  interface Entry<TResult> {
    void a(e<TResult> task);
  }

  private final Object lock = new Object();
  private final Queue<Entry<TResult>> queue = new ArrayDeque<>();

  /** Queues a wrapper; it runs at the next a(task) once the task has finished. */
  void a(Entry<TResult> entry) {
    synchronized (lock) {
      queue.add(entry);
    }
  }

  /** Runs, and removes, every queued wrapper with the finished task. Each runs exactly once. */
  void a(e<TResult> task) {
    while (true) {
      Entry<TResult> next;
      synchronized (lock) {
        next = queue.poll();
      }
      if (next == null) {
        return;
      }
      next.a(task);
    }
  }
}
