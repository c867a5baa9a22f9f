// Stand-in for the Firebase app initialisation, which no package registry serves here (a plain
// stand-in with no push server): MainActivity calls com.google.firebase.a_2.a(this) at start-up.
package com.google.firebase;

import android.content.Context;

public final class a_2 {
  private static volatile Context appContext;

  private a_2() {}

  /** Initialises the stand-in for this app; the instance id keeps its token in this app's storage. */
  public static void a(Context context) {
    appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  /** The context given to a(Context), or null before it was called. Used by FirebaseInstanceId. */
  public static Context context() {
    return appContext;
  }
}
