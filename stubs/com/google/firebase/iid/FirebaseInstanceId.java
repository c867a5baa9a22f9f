// Stand-in for the Firebase instance id (firebase-iid, served by Maven Central; a plain stand-in
// here with no Firebase project or push server): callers use FirebaseInstanceId.getInstance() and
// its getToken().
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {
  private static final String PREFS = "firebase_instance_id";
  private static final String KEY_TOKEN = "token";
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

  private FirebaseInstanceId() {}

  /** The instance. */
  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  /**
   * This install's token: made once (a random id) and kept in the app's SharedPreferences, so the
   * same token comes back every time. Null only while FirebaseApp.initializeApp(Context) has not
   * been called.
   */
  public String getToken() {
    Context context = com.google.firebase.FirebaseApp.context();
    if (context == null) {
      return null;
    }
    synchronized (this) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String token = prefs.getString(KEY_TOKEN, null);
      if (token == null || token.isEmpty()) {
        token = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_TOKEN, token).commit();
      }
      return token;
    }
  }
}
