/*
 * Shows a full-screen password-change form in a PopupWindow and sends the change to the server.
 * show() opens the window, wires the header's back button and finds the three text fields and the
 * submit button; a submit tap runs submitPasswordChange. That method checks the input locally and
 * posts only when every check passes; the reply string picks an alert or, on success, which page
 * of the container is visible. show() must run first because it assigns every field the submit
 * path reads.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.R;
import com.prinerio.util.ProfanityFilter;
import com.prinerio.util.NetworkErrors;
import com.prinerio.network.CookieRequest;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class popChangePassword extends ScrollView {
  /**
   * Alias of this, so the anonymous listeners below can hand the popup itself to SnackbarHelper;
   * inside those classes `this` is the listener.
   */
  private popChangePassword popupView = this;
  private PopupWindow popupWindow;
  /**
   * Set in show() to the ScrollView's single child; its child 0 is the header and its last child
   * is the page revealed after a successful change.
   */
  private ViewGroup pageContainer;

  private exButtonRotator submitButton;
  private TextView currentPasswordField;
  private TextView newPasswordField;
  private TextView confirmPasswordField;

  public popChangePassword(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void submitPasswordChange() {
    // The button's rotating state doubles as a busy flag: a tap while a check or request is
    // pending does nothing, so every exit path below must stop rotation or the form stays locked.
    if (!submitButton.isRotating()) {
      submitButton.startRotating();

      String currentPassword = currentPasswordField.getText().toString();
      String newPassword = newPasswordField.getText().toString();
      String confirmPassword = confirmPasswordField.getText().toString();

      // Checks run in order and the first failure wins; for example, two valid passwords with a
      // mismatched confirmation show the mismatch alert without ever comparing against the current
      // password.
      if (!ProfanityFilter.isValidPassword(currentPassword)) {
        submitButton.stopRotating();
        SnackbarHelper.showAlert(popupView, "Your current password should be between 6-20 characters "
                + "with a-z, 0-9, @, # and $.");
      } else if (!ProfanityFilter.isValidPassword(newPassword)) {
        submitButton.stopRotating();
        SnackbarHelper.showAlert(popupView, "Your new password should be_between 6-20 characters with "
                + "a-z, 0-9, @, # and $.");
      } else if (!Objects.equals(newPassword, confirmPassword)) {
        submitButton.stopRotating();
        SnackbarHelper.showAlert(popupView, "The pair of your new passowrds does not match.");
      } else if (Objects.equals(newPassword, currentPassword)) {
        submitButton.stopRotating();
        SnackbarHelper.showAlert(popupView, "It looks like your new password is the same to the old one.");
      } else {
        // The confirmation is used only locally; the request carries just the current password as
        // psd1 and the new one as psd2.
        Map<String, String> params = new HashMap<>();

        params.put("psd1", currentPassword);
        params.put("psd2", newPassword);

        Volley.newRequestQueue(getContext()).add(
                new CookieRequest(
                        "apiin/da",
                        params,
                        new Response.Listener<String>() {
                          @Override public void onResponse(String response) {
                            submitButton.stopRotating();

                            // A reply other than these three strings shows nothing, though
                            // rotation has already stopped so the user can retry.
                            switch (response) {
                              case "Password_Unmatch":
                                SnackbarHelper.showAlert(popupView, "Your old password does not match with " +
                                        "the one of your account.");
                                break;
                              case "false":
                                SnackbarHelper.showAlert(popupView, "Failed to update your password. Please try again.");
                                break;
                              case "true":
                                // Hides every child after index 0, leaving the header as it was,
                                // then shows the last one; with three children, 1 and 2 are hidden
                                // and 2 is shown again.
                                int childCount = pageContainer.getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                  View child = pageContainer.getChildAt(i);
                                  if (i > 0)
                                    child.setVisibility(GONE);
                                }
                                pageContainer.getChildAt(childCount - 1).setVisibility(VISIBLE);
                                break;
                            }
                          }
                        },
                        new Response.ErrorListener() {
                          @Override public void onErrorResponse(VolleyError error) {
                            submitButton.stopRotating();
                            NetworkErrors.showNetworkError(popupView, error);
                          }
                        }
                )
        );
      }
    }
  }

  public void show() {
    //Create a PopupWindow:
    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

    // Assumes the layout nests a ViewGroup whose first child is an exHeader; any other structure
    // fails these casts.
    pageContainer = (ViewGroup) popupView.getChildAt(0);
    exHeader headerBar = (exHeader) pageContainer.getChildAt(0);

    headerBar.setTitle("Change Password");
    headerBar.getLeftDrawable().setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        popupWindow.dismiss();
      }
    });

    currentPasswordField = (TextView) popupView.findViewById(R.id.edit1);
    newPasswordField = (TextView) popupView.findViewById(R.id.edit2);
    confirmPasswordField = (TextView) popupView.findViewById(R.id.edit3);

    submitButton = (exButtonRotator) popupView.findViewById(R.id.btn);

    submitButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        submitPasswordChange();
      }
    });
  }

}
