/*
 * Runs the login form. It reads the name (lowercased) and the password, validates them with
 * ProfanityFilter, and posts them to "apiout/aa". Each known reply code maps to a message. On
 * success, if the checkbox is ticked, it saves the credentials under the preference keys that
 * LauncherFragment reads for automatic login, then calls MainActivity.login. The same saved values
 * prefill the inputs. Header back pops the back stack, and the tips open the signup and reset
 * screens.
 */
package com.torleza.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.torleza.MainActivity;
import com.torleza.R;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.FragmentNavigator;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.ProfanityFilter;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exEditText;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exPassword;

import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends Fragment
{
  private exEditText nameInput;
  private exPassword passwordInput;
  private TextView nameError;
  private TextView passwordError;
  private exButtonRotator loginButton;
  private ViewGroup rootView;
  /**
   * These fields hold the saved values after creation, then the last submitted values. The
   * response listener reads them to save preferences and to build the unknown-user message.
   */
  private String username;
  private String password;
  
  /**
   * This writes to the shared result label, which is separate from the per-field name and password
   * errors; it is looked up on every call.
   */
  private void showError(String message)
  {
    TextView resultView = (TextView)this.rootView.findViewById(R.id.error_result);
    resultView.setVisibility(View.VISIBLE);
    resultView.setText(message);
  }
  
  private void attemptLogin()
  {
    // A rotating button means a request is in flight, so clicks are ignored until it finishes,
    // allowing one request at a time.
    if (!this.loginButton.isRotating())
    {
      // The name is lowercased, so "Alice" and "alice" send the same value; the password is sent
      // as typed.
      username = nameInput.getText().toString().toLowerCase();
      password = passwordInput.getText().toString();
      // Checks run in order: username format, then profanity, then password. The first failing
      // check shows its error and stops.
      if (!ProfanityFilter.isValidUsername(username))
      {
        nameError.setText(getString(R.string.invalid_username));
        nameError.setVisibility(View.VISIBLE);
        loginButton.stopRotating();
      }
      else
      {
        nameError.setVisibility(View.GONE);
        if (!ProfanityFilter.containsNoProfanity(username))
        {
          nameError.setText(getString(R.string.invalid__username_blackwords));
          nameError.setVisibility(View.VISIBLE);
          loginButton.stopRotating();
        }
        else
        {
          nameError.setVisibility(View.GONE);
          // The password error text comes from the layout; only its visibility changes here.
          if (!ProfanityFilter.isValidPassword(password))
          {
            passwordError.setVisibility(View.VISIBLE);
            return;
          }
          passwordError.setVisibility(View.GONE);
          // Rotation starts only after every check passes, which also engages the in-flight guard
          // above.
          this.loginButton.startRotating();
          Map<String, String> params = new HashMap<>();
          params.put("name", username);
          params.put("psd", password);
          // A fresh queue is created per attempt and stopped in both callbacks.
          final RequestQueue queue = Volley.newRequestQueue(getActivity());
          queue.add(new CookieRequest("apiout/aa", params, new Response.Listener<String>()
          {
            @Override
            public void onResponse(String response){
              queue.stop();
              loginButton.stopRotating();
              // This is an exact string match on the server reply; any unrecognised reply shows
              // the generic message.
              switch (response)
              {
                case "Login_Success":
                // Saving is opt-in. When the box is unticked, credentials saved earlier are left
                // unchanged.
                if (((CheckBox)rootView.findViewById(R.id.chk)).isChecked())
                {
                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginFragment.this.getContext()).edit();
                  editor.putString("pref_password", password);
                  editor.putString("pref_username", username);
                  editor.putBoolean("pref_auto_login", true);
                  // commit writes synchronously, so the credentials are stored before login
                  // continues and are available to the next launch's auto-login.
                  editor.commit();
                }
                ((MainActivity)getActivity()).login(username);
                  break;
                case "Login_User_Not_Exist":
                // The message uses the lowercased name that was submitted.
                showError("There is no user called " + username);
                  break;
                case "Login_On_Hold":
                showError("Your account is on hold for security reasons.");
                  break;
                case "Login_Invalid_Password_Username":
                showError("The passowrd/username is incorrect. Do you forget it?");
                  break;
                case "Parameter_Invalid_Or_Empty":
                showError("Invalid username and/or password.");
                  break;
                default:
                showError("Unknown error occured.");
                    break;

              }
            }
          }, new Response.ErrorListener()
          {
            @Override
            public void onErrorResponse(VolleyError error){
              queue.stop();
              LoginFragment.this.loginButton.stopRotating();
              NetworkErrors.showNetworkError(LoginFragment.this.rootView, error);
            }
          }));
        }
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    // Views are looked up and listeners set only once; later calls return the cached root.
    if (this.rootView == null)
    {
      this.rootView = ((ViewGroup)inflater.inflate(R.layout.fragment_login, container, false));
      this.nameInput = ((exEditText)this.rootView.findViewById(R.id.edit_name));
      this.passwordInput = ((exPassword)this.rootView.findViewById(R.id.edit_psd));
      this.nameError = ((TextView)this.rootView.findViewById(R.id.error_name));
      this.passwordError = ((TextView)this.rootView.findViewById(R.id.error_psd));
      this.loginButton = ((exButtonRotator)this.rootView.findViewById(R.id.btn));
      // The header is expected to be the first child of the layout root.
      exHeader header = (exHeader)this.rootView.getChildAt(0);
      header.getLeftDrawable().setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view){LoginFragment.this.getFragmentManager().popBackStack();}
      });
      header.setTitle("Login");
      this.rootView.findViewById(R.id.tip_signup).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          SignupFragment signupFragment = SignupFragment.newInstance();
          FragmentNavigator.showFragment(LoginFragment.this.getActivity(), R.id.rootFrag, signupFragment);
        }
      });
      this.rootView.findViewById(R.id.tip_forget).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          ResetPasswordFragment resetPasswordFragment = ResetPasswordFragment.newInstance();
          FragmentNavigator.showFragment(LoginFragment.this.getActivity(), R.id.rootFrag, resetPasswordFragment);
        }
      });
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
      this.username = preferences.getString("pref_username", "");
      this.password = preferences.getString("pref_password", "");
      this.loginButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view){LoginFragment.this.attemptLogin();}
      });
      // The fields are prefilled only when both values are saved, so a saved name alone leaves the
      // inputs empty.
      if ((!TextUtils.isEmpty(this.username)) && (!TextUtils.isEmpty(this.password)))
      {
        this.nameInput.setText(this.username);
        this.passwordInput.setText(this.password);
      }
    }
    return this.rootView;
  }
  
  public static LoginFragment newInstance() {return new LoginFragment();}
}
