// Stand-in for the firebase-jobdispatcher job service, which no package registry serves here:
// com.torleza.Services.myJobService overrides onStartJob (start a job; true while it still runs)
// and onStopJob (stop it; true if it should run again later).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
  /** Starts the job; returns true if work goes on after this call. */
  public abstract boolean onStartJob(JobParameters job);

  /** Stops a job that is still running; returns true if it should run again later. */
  public abstract boolean onStopJob(JobParameters job);

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
