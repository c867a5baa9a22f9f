// Stand-in for the listener queue inside play-services-tasks (not public there):
// src/main/java/com/google/android/gms/tasks/CompletableTask.java adds entries with add(Entry) and,
// once the task has finished, hands itself to flush(Task) to run every queued entry once. The served
// jar cannot replace it: it would bring the served Task, which clashes with the stand-in Task.java.
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue<TResult> {
  /** A queued listener: told about the finished task. */
  interface Entry<TResult> {
    void onComplete(Task<TResult> task);
  }

  private final Object lock = new Object();
  private final Queue<Entry<TResult>> queue = new ArrayDeque<>();

  /** Queues an entry; it runs at the next flush(task) once the task has finished. */
  void add(Entry<TResult> entry) {
    synchronized (lock) {
      queue.add(entry);
    }
  }

  /** Runs, and removes, every queued entry with the finished task. Each runs exactly once. */
  void flush(Task<TResult> task) {
    while (true) {
      Entry<TResult> next;
      synchronized (lock) {
        next = queue.poll();
      }
      if (next == null) {
        return;
      }
      next.onComplete(task);
    }
  }
}
