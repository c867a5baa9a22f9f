/*
 * An Activity that adds nothing to the platform's default creation.
 */
package com.prinerio;

import android.app.Activity;
import android.os.Bundle;

public class StActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
