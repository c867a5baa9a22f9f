/*
 * Application subclass holding process-wide static state that other classes read and write: the
 * application context captured in onCreate, a backend URL, snackbar layout ids and a
 * current-activity slot. initNotificationSound seeds the notification-sound preference with the
 * first option from LocationOptions when no sound is stored.
 */
package com.prinerio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.prinerio.util.LocationOptions;

public class StApplication extends Application {
  /**
   * Null until onCreate runs, so code must not read it before the application is created.
   */
  public static Context appContext;
  public static String backendUrl = "";
  public static int alertLayout = R.layout.snackbar_alert_black;
  public static int infoLayout = R.layout.snackbar_info_black;
  public static Activity currentActivity = null;

  public static void initNotificationSound(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    // isEmpty covers both a missing key, which yields the "" default, and a stored empty string;
    // an existing choice is never overwritten.
    if (TextUtils.isEmpty(sp.getString("pref_notification_sound", ""))){
      SharedPreferences.Editor ed = sp.edit();
      ed.putString("pref_notification_sound", LocationOptions.getSounds().get(0));
      // commit writes synchronously on the calling thread and returns only after the write
      // finishes.
      ed.commit();
    }
  }

  public StApplication() {
    super();
  }

  @Override public void onCreate() {
    super.onCreate();

    appContext = this.getApplicationContext();

    Log.i("context", "created");
  }
}
