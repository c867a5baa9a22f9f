/*
 * Runs the first screen. It shows a loader over the box, wires the signup and login buttons to
 * open those fragments in the rootFrag container, and tries an automatic login with credentials
 * that LoginFragment saved in the default shared preferences. On "Login_Success" it passes the
 * username to MainActivity.login. Missing credentials, any other reply or a network error hides
 * the loader so the user can choose manually.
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

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.torleza.MainActivity;
import com.torleza.R;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.FragmentNavigator;
import com.prinerio.util.LoaderUtils;

import java.util.HashMap;
import java.util.Map;

public class LauncherFragment extends Fragment
{
  private ViewGroup boxView;
  private ViewGroup rootView;
  
  @Override
  public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflation and wiring happen only once; later calls return the cached view.
    if (this.rootView == null)
    {
      this.rootView = ((ViewGroup)inflater.inflate(R.layout.fragment_launcher, container, false));
      this.boxView = ((ViewGroup)this.rootView.findViewById(R.id.box));
      // The loader stays visible until the auto-login outcome is known; every branch below hides
      // it except a successful login.
      LoaderUtils.showLoader(this.boxView);
      this.rootView.findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          SignupFragment signupFragment = SignupFragment.newInstance();
          FragmentNavigator.showFragment(LauncherFragment.this.getActivity(), R.id.rootFrag, signupFragment);
        }
      });
      this.rootView.findViewById(R.id.txt_login).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          LoginFragment loginFragment = LoginFragment.newInstance();
          FragmentNavigator.showFragment(LauncherFragment.this.getActivity(), R.id.rootFrag, loginFragment);
        }
      });
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
      // Missing keys read as "", which counts as empty in the check below.
      final String username = preferences.getString("pref_username", "");
      final String password = preferences.getString("pref_password", "");
      // Try an automatic login only when stored credentials exist
      if ((TextUtils.isEmpty(username)) || (TextUtils.isEmpty(password)))
        LoaderUtils.hideLoader(this.boxView);
      else
      {
        Map<String, String> params = new HashMap<>();
        params.put("name", username);
        params.put("psd", password);
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        // Uses the same endpoint and the same "name"/"psd" keys as LoginFragment.attemptLogin,
        // with the stored values sent unchanged.
        queue.add(new CookieRequest("apiout/aa", params, new Response.Listener<String>()
        {
          @Override
          public void onResponse(String response)
          {
            queue.stop();
            // Only the exact reply "Login_Success" logs in; any other text falls to the default
            // branch.
            switch (response)
            {
              case "Login_Success":
              ((MainActivity)LauncherFragment.this.getActivity()).login(username);
                break;
              default:
              LoaderUtils.hideLoader(LauncherFragment.this.boxView);
            }
          }
        }, new Response.ErrorListener()
        {
          @Override
          public void onErrorResponse(VolleyError error){queue.stop(); LoaderUtils.hideLoader(LauncherFragment.this.boxView);}
        }));
      }
    }
    return this.rootView;
  }
  
  public static LauncherFragment newInstance() {return new LauncherFragment();}
}
