// Stand-in for the firebase-jobdispatcher job service, which no package registry serves here:
// com.torleza.Services.myJobService overrides a(j) (start a job; true while it still runs) and
// b(j) (stop it). The manifest starts it with com.firebase.jobdispatcher.ACTION_EXECUTE.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class k extends Service {
  static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

  private final List<j> running = new ArrayList<>();

  /** Starts the job; returns true if work goes on after this call. */
  public abstract boolean a(j job);

  /** Stops a job that is still running; returns true if it should run again later. */
  public abstract boolean b(j job);

  /** A start with the execute action runs a job tagged with the intent's "tag" extra. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
      j job = new j(intent.getStringExtra("tag"), intent.getExtras());
      if (a(job)) {
        running.add(job);
        return START_NOT_STICKY;
      }
    }
    if (running.isEmpty()) {
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  /** Jobs still running when the service goes away are stopped. */
  @Override
  public void onDestroy() {
    for (j job : new ArrayList<>(running)) {
      b(job);
    }
    running.clear();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
