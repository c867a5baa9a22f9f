/*
 * A full-screen popup form that sends either a user report or a contact message. showReport must
 * run first: it stores the reported name and the type, opens the popup, sets the header title and
 * wires the submit button, notification text and message field. submitReport checks the message
 * length, posts the reported name and content through a CookieRequest, and passes the text reply
 * to showResult. showResult clears the input and shows a thank-you for a "true" reply, or red
 * error text for any other reply.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.R;
import com.prinerio.util.AppUtils;
import com.prinerio.util.NetworkErrors;
import com.prinerio.network.CookieRequest;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class popReport extends LinearLayout {
    private popReport rootView = this;
    private TextView notificationText;
    private EditText messageInput;
    private PopupWindow popupWindow;
    private exButtonRotator submitButton;
    private String reportedUser;
    /**
     * Holds "Type_Report" or "Type_Contact_Us" as given to showReport; showResult picks its
     * thank-you text from it.
     */
    private String type;

    public popReport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void submitReport() {
        // A rotating button means a request is already pending, so repeat taps are ignored.
        if (submitButton.isRotating()) return;
        String message = messageInput.getText().toString().trim();
        // Length is measured after trimming: "  too short " trims to 9 characters and is rejected,
        // while 10 or more passes.
        if (message.length() < 10) {
            SnackbarHelper.showAlert(rootView, "Your message is a little too short. Please enter more words to make your point more explanatory.");
            return;
        }
        submitButton.startRotating();
        Map<String, String> mParams = new HashMap<>();
        // For contact messages this carries whatever name the caller passed, such as "contact"
        // from the settings popup.
        mParams.put("reported", reportedUser);
        mParams.put("content", message);
        Volley.newRequestQueue(getContext()).add(new CookieRequest("apiin/bs",mParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                submitButton.stopRotating();
                showResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.stopRotating();
                NetworkErrors.showNetworkError(rootView,error);
            }
        }));
    }

    public void showResult(String serverResponse) {
        // Only the exact body "true" counts as success; any other text, including an empty body,
        // takes the error branch.
        if (Objects.equals(serverResponse, "true")) {
            ((TextView)findViewById(R.id.edittext)).setText("");
            // A type other than these two sets no text, but the view is still made visible below.
            switch (type){
                case "Type_Report":
                    notificationText.setTextColor(getResources().getColor(R.color.dark600, null));
                    notificationText.setText("Thanks for reporting! Your message is saved. We will touch it as soon as possible.");
                    break;
                case "Type_Contact_Us":
                    notificationText.setTextColor(getResources().getColor(R.color.dark600, null));
                    notificationText.setText("Thanks for contacting us! Your message is saved. We will touch it as soon as possible.");
                    break;
            }

        } else {
            notificationText.setTextColor(Color.RED);
            notificationText.setText("An error occured! Your message was not saved. Will you try again?");
        }
        // Both branches end here, so the result stays shown until the message field is tapped.
        notificationText.setVisibility(VISIBLE);

    }

    public void showReport(String reportedUserName, final String editType) {
        reportedUser = reportedUserName;
        this.type = editType;
        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        exHeader header = (exHeader)getChildAt(0);
        // A fallback title; for the two known types the switch below overwrites it.
        if (Objects.equals(editType, "Type_Report")) {
            header.setTitle("Report");
        } else {
            header.setTitle("Contact");
        }
        header.getLeftDrawable().setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                }
        );
        switch (editType) {
            case "Type_Report":
            {
                // The report title is "Report " followed by the capitalized reported name.
                header.setTitle("Report " + AppUtils.capitalize(this.reportedUser));
                break;
            }
            case "Type_Contact_Us":
            {
                header.setTitle("Contact Us");
                break;
            }
        }
        submitButton = (exButtonRotator) findViewById(R.id.btn);
        submitButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitReport();
                    }
                }
        );
        notificationText = (TextView)findViewById(R.id.textNotification);
        messageInput = (EditText)findViewById(R.id.edittext);
        // Tapping the message field hides the previous result so that a new attempt starts clean.
        messageInput.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notificationText.setText("");
                        notificationText.setVisibility(GONE);
                    }
                }
        );
    }
}
