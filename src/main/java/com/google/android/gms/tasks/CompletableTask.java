/*
 * Implements a Task that is finished once from outside, by setResult, setException or their try
 * variants, and that passes its outcome to listeners through a ListenerQueue. The complete, result
 * and exception fields are read and written only inside synchronized (lock), and
 * ListenerQueue.flush is only called after that lock is released. A listener added before
 * completion waits in the queue until a setter flushes it; one added after completion is flushed
 * at once by flushIfComplete.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

final class CompletableTask<TResult>
  extends Task<TResult>
{
  /**
   * Turned true once by a setter and never reset; with exception non-null it means failure,
   * otherwise success.
   */
  private boolean complete;
  /**
   * Left null on failure; setResult also accepts null, so success is judged by exception == null,
   * not by this field.
   */
  private TResult result;
  private Exception exception;
  private final Object lock = new Object();
  private final ListenerQueue<TResult> listenerQueue = new ListenerQueue<>();
  
  // Fails unless the task has finished.
  private final void checkComplete()
  {
    Preconditions.checkState(complete, "Task is not yet complete");
  }
  
  // Fails if the task has already finished.
  private final void checkNotComplete()
  {
    Preconditions.checkState(!complete, "Task is already complete");
  }
  
  // Delivers the outcome to the queued listeners once the task has finished.
  private final void flushIfComplete()
  {
    synchronized (lock)
    {
      if (!complete) {
        return;
      }
    }
    // Called outside the synchronized block, so the lock is released before the queue is flushed.
    listenerQueue.flush(this);
  }
  
  @Override
  public final boolean isComplete()
  {
    synchronized (lock)
    {
      return complete;
    }
  }
  
  @Override
  public final boolean isSuccessful()
  {
    synchronized (lock)
    {
      return complete && exception == null;
    }
  }
  
  @Override
  public final TResult getResult()
  {
    synchronized (lock)
    {
      checkComplete();
      if (exception != null) {
        // A failed task reports its stored exception wrapped in an unchecked
        // RuntimeExecutionException.
        throw new RuntimeExecutionException(exception);
      }
      return result;
    }
  }
  
  @Override
  public final Exception getException()
  {
    synchronized (lock)
    {
      // Null both before completion and after a success.
      return exception;
    }
  }
  
  @Override
  public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener)
  {
    // Queued before the completion check: if another thread finishes the task between the two
    // calls, that setter's own flush still reaches this entry.
    listenerQueue.add(new CompleteListenerEntry<>(executor, listener));
    flushIfComplete();
    return this;
  }
  
  @Override
  public final Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener)
  {
    listenerQueue.add(new FailureListenerEntry<>(executor, listener));
    flushIfComplete();
    return this;
  }
  
  @Override
  public final Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener)
  {
    listenerQueue.add(new SuccessListenerEntry<>(executor, listener));
    flushIfComplete();
    return this;
  }
  
  public final void setException(Exception exception)
  {
    Preconditions.checkNotNull(exception, "Exception must not be null");
    synchronized (lock)
    {
      // A second completion throws IllegalStateException from checkState; trySetException returns
      // false instead.
      checkNotComplete();
      complete = true;
      this.exception = exception;
    }
    listenerQueue.flush(this);
  }
  
  public final void setResult(TResult result)
  {
    synchronized (lock)
    {
      checkNotComplete();
      complete = true;
      this.result = result;
    }
    listenerQueue.flush(this);
  }
  
  public final boolean trySetException(Exception exception)
  {
    Preconditions.checkNotNull(exception, "Exception must not be null");
    synchronized (lock)
    {
      // Already finished: the first outcome stays, nothing is flushed, and false is returned.
      if (complete) {
        return false;
      }
      complete = true;
      this.exception = exception;
    }
    listenerQueue.flush(this);
    return true;
  }
  
  public final boolean trySetResult(TResult result)
  {
    synchronized (lock)
    {
      if (complete) {
        return false;
      }
      complete = true;
      this.result = result;
    }
    listenerQueue.flush(this);
    return true;
  }
  
}
