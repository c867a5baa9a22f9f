// Stand-in for the Firebase app (firebase-common, served by Maven Central; a plain stand-in here
// with no Firebase project or push server): MainActivity calls FirebaseApp.initializeApp(this) at
// start-up.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
  private static volatile Context appContext;

  private FirebaseApp() {}

  /** Initialises the stand-in for this app; the instance id keeps its token in this app's storage. */
  public static void initializeApp(Context context) {
    appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  /**
   * The context given to initializeApp(Context), or null before it was called. Used by
   * FirebaseInstanceId.
   */
  public static Context context() {
    return appContext;
  }
}
