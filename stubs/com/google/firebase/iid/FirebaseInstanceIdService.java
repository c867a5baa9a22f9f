// Stand-in for the Firebase instance id service, which no package registry serves here (a plain
// stand-in with no push server): com.torleza.Services.myFireBaseInstanceIDService overrides a(),
// called when the token changes. The manifest starts it with com.google.firebase.INSTANCE_ID_EVENT.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
  static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

  /** Called when this install's token has changed. */
  public void a() {}

  /** A start with the instance-id action reports a token change to a(). */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
      a();
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
