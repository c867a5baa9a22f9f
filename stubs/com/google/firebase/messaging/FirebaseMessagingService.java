// Stand-in for the Firebase messaging service, which no package registry serves here (a plain
// stand-in with no push server): com.torleza.Services.myFirebaseMessagingService overrides
// a(a_2) to receive a push. A caller delivers a push by calling a(a_2) with a message it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  /** Receives a pushed message. */
  public void a(a_2 message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
