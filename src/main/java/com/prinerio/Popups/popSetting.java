/*
 * A full-screen settings popup whose show method wires each action row: clearing the saved login,
 * exiting the app, opening the change-password and contact popups, deleting the account after a
 * confirmation, and choosing the notification sound. The saved login and the sound choice live in
 * the default SharedPreferences under pref_username, pref_password and pref_notification_sound.
 * show looks up rows by id and children by position, so it expects the inflated settings layout.
 * The sound spinner's listener saves and previews a sound only after spinnerReady is set.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.prinerio.R;
import com.prinerio.adapter.TitledSpinnerAdapter;
import com.prinerio.util.LocationOptions;
import com.prinerio.util.AppUtils;
import com.prinerio.network.CookieRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.prinerio.widgets.AlertHelper;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exImageRotator;
import com.prinerio.widgets.exSpinner;

public class popSetting extends ScrollView {
    private popSetting rootView = this;
    private PopupWindow popupWindow;
    private Drawable uncheckedIcon, checkedIcon;
    private exSpinner soundSpinner;
    /**
     * Set to true only inside the spinner listener and never reset, so a second show on the same
     * instance would not skip any callback.
     */
    private boolean spinnerReady = false;
    public popSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i("setting", "1");
    }
    public void show() {
        Log.i("setting", "2");
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        Log.i("setting", "22");
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        Log.i("setting", "3");
        // Assumes the scroll view's first child is the container and that the container's first
        // child is the exHeader.
        ViewGroup container = (ViewGroup)rootView.getChildAt(0);
        exHeader header = (exHeader)container.getChildAt(0);
        header.setTitle("Setting");
        header.getLeftDrawable().setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                }
        );
        Log.i("setting", "4");
        rootView.findViewById(R.id.action_remove_credential).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ViewGroup actionLayout = (ViewGroup) view;
                        // The row's second child must be an exImageRotator; while it rotates,
                        // further clicks do nothing.
                        final exImageRotator imgIcon = (exImageRotator) actionLayout.getChildAt(1);
                        if (imgIcon.isRotating()) return;
                        // The loader image appears while the login is cleared, but the 1000 ms
                        // stop below is fixed and not tied to the preference write.
                        imgIcon.setLoadingImage(R.drawable.ic_loader_black_24dp);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        // Both keys are overwritten with empty strings rather than removed; commit
                        // writes them synchronously before the animation is scheduled.
                        editor.putString("pref_password", "");
                        editor.putString("pref_username", "");
                        editor.commit();
                        imgIcon.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        imgIcon.stopRotation();
                                    }
                                },1000
                        );
                    }
                }
        );
        rootView.findViewById(R.id.action_logout).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ends the whole process at once, with no preference change or server call
                        // first.
                        System.exit(0);
                    }
                }
        );
        rootView.findViewById(R.id.action_change_password).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each click inflates a fresh change-password layout with no parent and
                        // opens it through its own show.
                        popChangePassword layout = (popChangePassword)LayoutInflater
                                .from(getContext()).inflate(R.layout.pop_change_password, null);
                        layout.show();
                    }
                }
        );
        rootView.findViewById(R.id.action_delete_account).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The confirmation dialog is built through AlertHelper's static setters,
                        // so the button text and callback apply to the dialog just shown.
                        AlertHelper.showAlert(getContext(),R.drawable.ic_warning_red,"Account Deletion",
                                "Are you sure that you want to delete your account permanently from our server?",false);
                        AlertHelper.setNoButtonText("Cancel");
                        AlertHelper.setYesButton("Proceed", new AlertHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // The local credentials are cleared and the process exits once
                                // the deletion request gets its reply or its error.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                // The commit finishes before the request is queued, so the saved
                                // login is gone whatever the server replies.
                                editor.putString("pref_password", "");
                                editor.putString("pref_username", "");
                                editor.commit();
                                // Sent with null parameters; the path alone identifies the
                                // deletion.
                                Volley.newRequestQueue(getContext()).add(new CookieRequest("apiin/db", null,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // Success and error both exit the same way, so the
                                                // user sees no difference between the two outcomes.
                                                System.exit(0);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                System.exit(0);
                                            }
                                        }));
                            }
                        });
                    }
                }
        );
        rootView.findViewById(R.id.action_feedback).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popReport layout = (popReport)LayoutInflater
                                .from(getContext()).inflate(R.layout.pop_report, null);
                        // Opens the report popup in contact mode; "contact" fills the reported
                        // field that the form sends.
                        layout.showReport("contact", "Type_Contact_Us");
                    }
                }
        );

        checkedIcon = getContext().getDrawable(R.drawable.ic_checkbox_on);
        uncheckedIcon = getContext().getDrawable(R.drawable.ic_checkbox_off);
        // Falls back to "no sound" when nothing has been saved yet.
        final String savedSoundValue = PreferenceManager
                .getDefaultSharedPreferences(getContext()).getString("pref_notification_sound", "no sound");
        LinearLayout valueActionLayout = rootView.findViewById(R.id.action_notification_sound);
        // The row's second child must be the exSpinner.
        soundSpinner = (exSpinner) valueActionLayout.getChildAt(1);
        // The saved value is passed in as the adapter's initial selection.
        final TitledSpinnerAdapter adapter = new TitledSpinnerAdapter(
                soundSpinner,
                LocationOptions.getSounds(),
                "Sound Notification",
                savedSoundValue, R.layout.spinner_textview_unborder2);
        soundSpinner.setOnSpinnerItemSelectedListener(
                new com.prinerio.widgets.exSpinner.OnSpinnerItemSelectedListener() {
                    @Override
                    public void onSpinnerItemSelected(exSpinner parent, String value) {
                        // The first callback comes from the initial selection and is skipped
                        if (spinnerReady) {
                            SharedPreferences.Editor editor = PreferenceManager
                                    .getDefaultSharedPreferences(getContext()).edit();
                            editor.putString("pref_notification_sound", value);
                            editor.commit();
                            // Keeps the adapter's selected marker in step with the value just
                            // saved.
                            adapter.setSelected(value);
                            // The preview plays only after the new value has been committed.
                            AppUtils.playNotificationSound();
                        }
                        else
                            spinnerReady = true;

                    }
                }
        );
        // The listener is registered before the adapter is set and the saved value is selected, so
        // it is already in place for any callback those two calls produce.
        soundSpinner.setAdapter(adapter);
        LocationOptions.selectSpinnerValue(soundSpinner, savedSoundValue);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
