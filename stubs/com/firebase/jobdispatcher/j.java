// Stand-in for the firebase-jobdispatcher job parameters, which no package registry serves here:
// the type com.torleza.Services.myJobService receives in a(j) and b(j). It reads nothing from it.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class j {
  private final String tag;
  private final Bundle extras;

  public j(String tag, Bundle extras) {
    this.tag = tag;
    this.extras = extras == null ? new Bundle() : new Bundle(extras);
  }

  @Override
  public String toString() {
    return "job " + tag + " " + extras;
  }
}
