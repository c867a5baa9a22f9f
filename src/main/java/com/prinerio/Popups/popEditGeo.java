/*
 * Edits the user's country, state and city through three linked spinners in a full-screen popup.
 * show() opens the window and has LocationOptions fill the spinners, starting from the codes
 * passed in. Save turns the selected names back into codes and closes at once if nothing changed.
 * Otherwise it writes the location to local storage, hands a request for "apiin/ai" to
 * NetworkErrors, updates compMe with codes and names, and closes after one second.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.prinerio.R;
import com.prinerio.components.compMe;
import com.prinerio.util.FileStorage;
import com.prinerio.util.UserUtils;
import com.prinerio.util.LocationOptions;
import com.prinerio.util.NetworkErrors;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class popEditGeo extends RelativeLayout {
  private popEditGeo popupView = this;
  private PopupWindow popupWindow;

  private Spinner countrySpinner;
  private Spinner stateSpinner;
  private Spinner citySpinner;

  /**
   * Copies of the codes passed to show(); the save check compares against the show() parameters,
   * which hold the same values.
   */
  private String initialCountry;
  private String initialState;
  private String initialCity;

  public popEditGeo(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void show(String initCountry, String initState, String initCity) {
    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

    exHeader headerBar = (exHeader) getChildAt(0);
    headerBar.setTitle("Edit My Location");
    headerBar.getLeftDrawable().setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        popupWindow.dismiss();
      }
    });

    countrySpinner = (Spinner) findViewById(R.id.edit_country);
    stateSpinner = (Spinner) findViewById(R.id.edit_state);
    citySpinner = (Spinner) findViewById(R.id.edit_city);

    initialCountry = initCountry;
    initialState = initState;
    initialCity = initCity;

    LocationOptions.bindLocationSpinners(
            countrySpinner, stateSpinner, citySpinner, initialCountry, initialState, initialCity,
            "", R.layout.spinner_textview_unborder);

    findViewById(R.id.save).setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {

        final exButtonRotator saveButton = (exButtonRotator) v;

        // Rotation marks a save in progress, so repeated taps during the one-second close delay
        // are ignored.
        if (!saveButton.isRotating()) {
          saveButton.startRotating();

          // Lookups are chained: the state code is resolved within the chosen country's code, and
          // the city code within the state's code.
          String countryCode = LocationOptions.getCountryCode(countrySpinner.getSelectedItem().toString());
          String stateCode = LocationOptions.getStateCode(countryCode, stateSpinner.getSelectedItem().toString());
          String cityCode = LocationOptions.getCityCode(stateCode, citySpinner.getSelectedItem().toString());

          // With all three codes unchanged, the popup closes without any local, server or compMe
          // update.
          if (Objects.equals(countryCode, initCountry) && Objects.equals(stateCode, initState) &&
                  Objects.equals(cityCode, initCity))
            popupWindow.dismiss();
          else {
            Map<String, String> request = new HashMap<>();
            request.put("country", countryCode);
            request.put("state", stateCode);
            request.put("city", cityCode);

            FileStorage.updateLocationAsync(countryCode, stateCode, cityCode,
                    UserUtils.currentUsername);
            NetworkErrors.enqueueRequest(request, "apiin/ai");

            // compMe receives both the codes and the display names shown in the spinners.
            compMe.getInstance().setLocation(countryCode, stateCode, cityCode,
                    countrySpinner.getSelectedItem().toString(),
                    stateSpinner.getSelectedItem().toString(),
                    citySpinner.getSelectedItem().toString());

            // The Handler binds to the current thread's looper, here the UI thread running the
            // click, so dismissal runs there after 1000 ms; the button keeps rotating until then.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                popupWindow.dismiss();
              }
            }, 1000);
          }
        }
      }
    });

    findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        popupWindow.dismiss();
      }
    });
  }

}
