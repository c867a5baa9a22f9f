// Stand-in for the Firebase instance id service (firebase-iid, served by Maven Central; a plain
// stand-in here with no push server): com.torleza.Services.myFireBaseInstanceIDService overrides
// onTokenRefresh(), called when the token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
  /** Called when this install's token has changed. */
  public void onTokenRefresh() {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
