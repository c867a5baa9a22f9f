// Stand-in for the Firebase instance id service, which no package registry serves here (a plain
// stand-in with no push server): com.torleza.Services.myFireBaseInstanceIDService overrides a(),
// called when the token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
  /** Called when this install's token has changed. */
  public void a() {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
