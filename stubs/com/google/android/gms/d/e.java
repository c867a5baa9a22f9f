// Stand-in for the Play services task type, which no package registry serves here: the abstract
// task that src/main/java/com/google/android/gms/d/r.java extends, with the members r overrides.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

public abstract class e<TResult> {
  /** True once the task has finished, with a result or a failure. */
  public abstract boolean a();

  /** True once the task has finished with a result. */
  public abstract boolean b();

  /** The result; throws IllegalStateException before the end and d when the task failed. */
  public abstract TResult c();

  /** The failure, or null. */
  public abstract Exception d();

  /** Runs the listener on the executor when the task finishes, however it ends. */
  public abstract e<TResult> a(Executor executor, a_2<TResult> listener);

  /** Runs the listener on the executor if the task fails. */
  public abstract e<TResult> a(Executor executor, b_2 listener);

  /** Runs the listener on the executor with the result if the task succeeds. */
  public abstract e<TResult> a(Executor executor, c<? super TResult> listener);
}
