package com.google.android.gms.d;

import com.google.android.gms.common.internal.ag;

import java.util.concurrent.Executor;

final class r<TResult>
  extends e<TResult>
{
  private boolean c;
  private TResult d;
  private Exception e;
  private final Object a = new Object();
  private final p<TResult> b = new p<>();
  
  // Fails unless the task has finished.
  private final void e()
  {
    ag.a(c, "Task is not yet complete");
  }
  
  // Fails if the task has already finished.
  private final void f()
  {
    ag.a(!c, "Task is already complete");
  }
  
  // Delivers the outcome to the queued listeners once the task has finished.
  private final void g()
  {
    synchronized (a)
    {
      if (!c) {
        return;
      }
    }
    b.a(this);
  }
  
  @Override
  public final boolean a()
  {
    synchronized (a)
    {
      return c;
    }
  }
  
  @Override
  public final boolean b()
  {
    synchronized (a)
    {
      return (c) && (e == null);
    }
  }
  
  @Override
  public final TResult c()
  {
    synchronized (a)
    {
      e();
      if (e != null) {
        throw new d(e);
      }
      return d;
    }
  }
  
  @Override
  public final Exception d()
  {
    synchronized (a)
    {
      return e;
    }
  }
  
  @Override
  public final e<TResult> a(Executor paramExecutor, a_2<TResult> paramListener)
  {
    b.a(new i(paramExecutor, paramListener));
    g();
    return this;
  }
  
  @Override
  public final e<TResult> a(Executor paramExecutor, b_2 paramListener)
  {
    b.a(new k(paramExecutor, paramListener));
    g();
    return this;
  }
  
  @Override
  public final e<TResult> a(Executor paramExecutor, c<? super TResult> paramListener)
  {
    b.a(new m(paramExecutor, paramListener));
    g();
    return this;
  }
  
  public final void a(Exception paramException)
  {
    com.google.android.gms.common.internal.ag.a(paramException, "Exception must not be null");
    synchronized (a)
    {
      f();
      c = true;
      e = paramException;
    }
    b.a(this);
  }
  
  public final void a(TResult paramTResult)
  {
    synchronized (a)
    {
      f();
      c = true;
      d = paramTResult;
    }
    b.a(this);
  }
  
  public final boolean b(Exception paramException)
  {
    com.google.android.gms.common.internal.ag.a(paramException, "Exception must not be null");
    synchronized (a)
    {
      if (c) {
        return false;
      }
      c = true;
      e = paramException;
    }
    b.a(this);
    return true;
  }
  
  public final boolean b(TResult paramTResult)
  {
    synchronized (a)
    {
      if (c) {
        return false;
      }
      c = true;
      d = paramTResult;
    }
    b.a(this);
    return true;
  }
  
}
