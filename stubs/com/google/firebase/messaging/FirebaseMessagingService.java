// Stand-in for the Firebase messaging service (firebase-messaging, served by Maven Central; a plain
// stand-in here with no push server): com.torleza.Services.myFirebaseMessagingService overrides
// onMessageReceived(RemoteMessage) to receive a push. A caller delivers a push by calling it with a
// message it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  /** Receives a pushed message. */
  public void onMessageReceived(RemoteMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
