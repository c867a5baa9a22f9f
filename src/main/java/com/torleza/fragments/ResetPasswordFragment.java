/*
 * Runs password retrieval. It sends the trimmed, lowercased email and username to "apiout/af". Any
 * reply other than the four known error codes that also passes the password check is treated as
 * the new password: it appears in the success box and the form is hidden. The four error replies
 * are counted; on the fifth, this instance stops sending and a timestamp is stored. onCreateView
 * reads that timestamp to block retries for 24 hours.
 */
package com.torleza.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.torleza.R;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.FileStorage;
import com.prinerio.util.FragmentNavigator;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.ProfanityFilter;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordFragment extends Fragment
{
  /**
   * This becomes false either from a recent stored failure at creation, which leaves the button
   * with no listener, or after five counted failures, after which submitRequest only shows a
   * snackbar.
   */
  private boolean canRetry = true;
  private ViewGroup successBox;
  private ViewGroup formBox;
  private TextView emailError;
  private TextView usernameError;
  private TextView generalError;
  private exButtonRotator submitButton;
  /**
   * The count belongs to this instance and starts at 0 with each new fragment; only the stored
   * timestamp carries a block across instances.
   */
  private int attemptCount = 0;
  private ViewGroup rootView;
  
  private void showError(String message)
  {
    this.generalError.setVisibility(View.VISIBLE);
    this.generalError.setText(message);
  }
  
  private void submitRequest()
  {
    // All three error labels are cleared first, so only the current attempt's problems are shown.
    this.emailError.setVisibility(View.GONE);
    this.usernameError.setVisibility(View.GONE);
    this.generalError.setVisibility(View.GONE);
    // This is checked before validation, so a blocked user sees the snackbar even with empty
    // fields.
    if (!this.canRetry)
    {
      SnackbarHelper.showAlert(this.rootView, "Sorry, you have just tried a moment ago. Please try again in a minute.");
      return;
    }
    this.submitButton.startRotating();
    EditText emailInput = (EditText)this.rootView.findViewById(R.id.edit_email);
    EditText usernameInput = (EditText)this.rootView.findViewById(R.id.edit_username);
    String email = emailInput.getText().toString().trim().toLowerCase();
    String name = usernameInput.getText().toString().trim().toLowerCase();
    if (TextUtils.isEmpty(email))
    {
      this.emailError.setVisibility(View.VISIBLE);
      this.submitButton.stopRotating();
      return;
    }
     if (!ProfanityFilter.isValidUsername(name))
    {
      this.usernameError.setVisibility(View.VISIBLE);
      this.submitButton.stopRotating();
      return;
    }
    final RequestQueue requestQueue = Volley.newRequestQueue(getContext());
    Map<String, String> params = new HashMap<>();
    params.put("email", email);
    params.put("name", name);
    requestQueue.add(new CookieRequest("apiout/af", params, new Response.Listener<String>()
    {
      @Override
      public void onResponse(String response)
      {
        requestQueue.stop();
        ResetPasswordFragment.this.submitButton.stopRotating();
        switch (response)
        {
          case "Account_Not_Verified":
            // Only these four replies count toward the limit; unknown replies and network errors
            // do not. For example, four mismatches followed by "User_Not_Existing" bring the count
            // to 5 and block further attempts.
            attemptCount += 1;
           showError("Probably your account was not verified with Google.");
            break;
          case "User_Not_Existing":
              attemptCount += 1;
            showError("The username does not exist.");
            break;
          case "Email_Not_Match":
            attemptCount += 1;
            showError("The email you gave does not match with the one from your Google.");
            break;
          case "Username_Not_Match":
            attemptCount += 1;
            showError("The username you gave does not match with the one you registered with us.");
            break;
          default:
          // Any other reply that passes the password check is the new password
          if (ProfanityFilter.isValidPassword(response))
            {
              // Removing the listener stops any further submissions once a password has been
              // returned.
              ResetPasswordFragment.this.submitButton.setOnClickListener(null);
              ResetPasswordFragment.this.formBox.setVisibility(View.GONE);
              ((TextView)ResetPasswordFragment.this.successBox.findViewById(R.id.text1)).setText(response);
              ResetPasswordFragment.this.successBox.setVisibility(View.VISIBLE);
            }
            else
            {
              showError("An unknown error occured. Please try again later.");
            }
        }
        // This is checked after every reply. Once it reaches 5, canRetry stops new requests, so
        // the count does not keep growing.
        if (ResetPasswordFragment.this.attemptCount >= 5)
        {
          ResetPasswordFragment.this.canRetry = false;
          // The pattern must match the parser in onCreateView. Both format and parse in the
          // default time zone, so the stored local time reads back consistently.
          FileStorage.writeTextAsync("retrieve_password_failure_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        }
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse(VolleyError error){
        requestQueue.stop();
        ResetPasswordFragment.this.submitButton.stopRotating();
        NetworkErrors.showNetworkError(ResetPasswordFragment.this.rootView, error);
      }
    }));
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (this.rootView == null)
    {
      this.rootView = ((ViewGroup)inflater.inflate(R.layout.fragment_reset, container, false));
      exHeader header = (exHeader)this.rootView.getChildAt(0);
      header.getLeftDrawable().setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view){ResetPasswordFragment.this.getFragmentManager().popBackStack();}
      });
      header.setTitle("Retrieve Password");
      this.emailError = ((TextView)this.rootView.findViewById(R.id.error1));
      this.usernameError = ((TextView)this.rootView.findViewById(R.id.error2));
      this.generalError = ((TextView)this.rootView.findViewById(R.id.error3));
      this.formBox = ((ViewGroup)this.rootView.findViewById(R.id.box1));
      this.successBox = ((ViewGroup)this.rootView.findViewById(R.id.box2));
      this.submitButton = ((exButtonRotator)this.rootView.findViewById(R.id.btn1));
      // An empty value means no failure has been recorded.
      String failureDate = FileStorage.readText("retrieve_password_failure_date");
      if (!TextUtils.isEmpty(failureDate))
      {
        try
        {
          Date lastFailure = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(failureDate);
          // Long division truncates the elapsed milliseconds to whole hours. For example, 23h59m
          // gives 23, which is still blocked, and 24h01m gives 24, which is allowed.
          Date now = new Date();
          // Block retries for 24 hours after the last failure
          if (Math.floor((now.getTime() - lastFailure.getTime()) / 3600000L) < 24.0D)
          {
            this.canRetry = false;
            SnackbarHelper.showAlert(container, "Sorry, you have tried too many times. Please try again later.");
          }
        }
        catch (ParseException ignored)
        {
        }
      }
      // While blocked, the button gets no listener, so the snackbar shown at creation is the only
      // notice.
      if (this.canRetry)
        ((exButtonRotator)this.rootView.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view){ResetPasswordFragment.this.submitRequest();}
        });
      this.rootView.findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          SignupFragment signupFragment = SignupFragment.newInstance();
          FragmentNavigator.showFragment(ResetPasswordFragment.this.getActivity(), R.id.rootFrag, signupFragment);
        }
      });
      this.rootView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          LoginFragment loginFragment = LoginFragment.newInstance();
          FragmentNavigator.showFragment(ResetPasswordFragment.this.getActivity(), R.id.rootFrag, loginFragment);
        }
      });
    }
    return this.rootView;
  }
  
  public static ResetPasswordFragment newInstance(){return new ResetPasswordFragment();}
}
