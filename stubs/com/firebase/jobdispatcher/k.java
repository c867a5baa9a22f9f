// Stand-in for the firebase-jobdispatcher job service, which no package registry serves here:
// com.torleza.Services.myJobService overrides a(j) (start a job; true while it still runs) and
// b(j) (stop it; true if it should run again later).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class k extends Service {
  /** Starts the job; returns true if work goes on after this call. */
  public abstract boolean a(j job);

  /** Stops a job that is still running; returns true if it should run again later. */
  public abstract boolean b(j job);

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
