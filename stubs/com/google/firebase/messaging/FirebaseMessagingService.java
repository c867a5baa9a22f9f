// Stand-in for the Firebase messaging service, which no package registry serves here (a plain
// stand-in with no push server): com.torleza.Services.myFirebaseMessagingService overrides
// a(a_2) to receive a push. A test calls a(a_2) with a message it builds, or starts the service
// with the manifest's com.google.firebase.MESSAGING_EVENT action and the data as string extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
  static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

  /** Receives a pushed message. */
  public void a(a_2 message) {}

  /** A start with the messaging action delivers its string extras as the message's data. */
  @SuppressWarnings("deprecation") // Bundle.get: the extras' types are not known in advance
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
      Map<String, String> data = new LinkedHashMap<>();
      Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          Object value = extras.get(key);
          if (value instanceof String) {
            data.put(key, (String) value);
          }
        }
      }
      a(new a_2(data));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
