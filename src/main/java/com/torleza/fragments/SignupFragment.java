/*
 * A multi-page signup wizard held in a view flipper: the account page checks the username and
 * password, later pages collect basic-info spinners and free-text profile sections, and the last
 * page posts everything to the server. onCreateView inflates the layout once and wires every
 * button, with back and "no" buttons sharing onClick, which finds the visible page and steps back.
 * The username and password fields are filled by the account page's handlers and read later by
 * submitSignup, so that page must be passed first. onResume adds a layout listener that hides the
 * extra actions row while the keyboard shrinks the root view.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torleza.MainActivity;
import com.torleza.R;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.FragmentNavigator;
import com.prinerio.util.LocationOptions;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.ProfanityFilter;
import com.prinerio.widgets.LoaderDialog;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exSpinner;
import com.prinerio.widgets.exViewFlipper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Handles the shared back and forward buttons itself as their click listener; other buttons get
 * their own anonymous listeners in onCreateView.
 */
public class SignupFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated once and kept, so later onCreateView calls return the same view with the user's
     * entries still in it.
     */
    private ViewGroup rootView;
    /**
     * Holds the wizard pages; navigation only moves it one child forward or back, except the jump
     * to child 1 when basic info is incomplete.
     */
    private exViewFlipper viewFlipper;

    private EditText usernameField;
    private EditText passwordField;
    private EditText passwordAgainField;

    private TextView nameError;
    private TextView passwordError;
    private TextView passwordAgainError;

    /**
     * Lowercased name, set both by the focus listener and by the account button; the focus
     * listener also uses it to skip re-checking a name that has not changed.
     */
    private String username;
    /**
     * Read from the password field by the account button before validation, then sent with the
     * signup and saved to preferences after success.
     */
    private String password;
    /**
     * Zero means the root height has not been measured yet; the first layout pass in the onResume
     * listener stores it.
     */
    private int initialHeight = 0;

    public SignupFragment() {
    }

    public static SignupFragment newInstance() {
        return new SignupFragment();
    }

    /**
     * Returns the selected item's text, which callers then map to a code through LocationOptions.
     */
    private String getSpinnerValue(int id) {
        Spinner spinner = (Spinner) rootView.findViewById(id);
        return spinner.getSelectedItem().toString();
    }

    /**
     * Trims the field and runs the profanity mask only on non-empty text, so an empty section is
     * sent as an empty string.
     */
    private String getMaskedText(int id) {
        String str = ((EditText) rootView.findViewById(id)).getText().toString().trim();
        if (!TextUtils.isEmpty(str))
            str = ProfanityFilter.maskProfanity(str);
        return str;
    }

    /**
     * Reads and encodes the spinner values, stops if basic info is incomplete, then collects the
     * text sections and sends one signup request.
     */
    private void submitSignup() {
        // check basic info
        String str_age = ((exSpinner) rootView.findViewById(R.id.Spinner_age)).getSelectedItem().toString();
        // Each option spinner's text is turned into an index string by looking it up in its option
        // array; "-1" from any of them is treated below as missing.
        String str_type = getSpinnerValue( R.id.Spinner_type );
        str_type = LocationOptions.indexInArray(R.array.options_types, str_type);
        String str_gender = getSpinnerValue( R.id.Spinner_gender );
        str_gender = LocationOptions.indexInArray(R.array.options_genders, str_gender);
        String str_sex = getSpinnerValue( R.id.Spinner_sexuality );
        str_sex = LocationOptions.indexInArray(R.array.options_sexualities, str_sex);
        String str_smoke = getSpinnerValue( R.id.Spinner_smoke );
        str_smoke = LocationOptions.indexInArray(R.array.options_smokes, str_smoke);
        String str_drink = getSpinnerValue( R.id.Spinner_drink );
        str_drink = LocationOptions.indexInArray(R.array.options_drinks, str_drink);
        String str_drug = getSpinnerValue( R.id.Spinner_drug );
        str_drug = LocationOptions.indexInArray(R.array.options_drugs, str_drug);
        String str_country = getSpinnerValue( R.id.Spinner_country );
        // The country code is computed first because the state lookup needs it, and the state code
        // is in turn needed for the city lookup.
        str_country = LocationOptions.getCountryCode(str_country);
        String str_state = getSpinnerValue( R.id.Spinner_state );
        str_state = LocationOptions.getStateCode(str_country, str_state);
        String str_city = getSpinnerValue( R.id.Spinner_city );
        str_city = LocationOptions.getCityCode(str_state, str_city);

        // Age is compared as raw spinner text, the other options as encoded indexes; country must
        // not be empty, while state and city are not checked here.
        if (str_age.equals("-1") || str_type.equals("-1") || str_gender.equals("-1") || str_sex.equals("-1") ||
                str_smoke.equals("-1") || str_drink.equals("-1") || str_drug.equals("-1") || str_country.equals("")) {
            SnackbarHelper.showAlert( rootView, "One or more items of your basic info is missing." );
            // Sends the user back to page index 1 so the missing choices can be filled in before
            // trying again.
            viewFlipper.setDisplayedChild(1);
            return;
        }

        // profile is basically good. start to sign up
        LoaderDialog.show(getContext(), R.drawable.ic_heart_red, "Creating your account. Please wait...", false);

        // collect profile texts and send sign up info
        String str_ap = getMaskedText(R.id.edit_appearance);
        String str_person = getMaskedText(R.id.edit_pesonality);
        String str_edu = getMaskedText(R.id.edit_education);
        String str_work = getMaskedText(R.id.edit_work);
        String str_intr = getMaskedText(R.id.edit_interest);
        String str_look = getMaskedText(R.id.edit_look4);
        String str_other = getMaskedText(R.id.edit_other);

        // A new request queue is created for each submission.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        Map<String, String> params = new HashMap<>();
        params.put("name",username);
        params.put("type",str_type);
        params.put("psd",password);
        params.put("age",str_age);
        params.put("gender",str_gender);
        params.put("sex",str_sex);
        params.put("smoke",str_smoke);
        params.put("drink",str_drink);
        params.put("drug",str_drug);
        params.put("country",str_country);
        params.put("state",str_state);
        params.put("city",str_city);
        params.put("app",str_ap);
        params.put("person",str_person);
        params.put("edu",str_edu);
        params.put("work",str_work);
        params.put("intr",str_intr);
        params.put("look",str_look);
        params.put("other",str_other);
        // Sent with every signup as a fixed value alongside the profile fields.
        params.put("version", "1");
        queue.add(new CookieRequest("apiout/ab",
            params,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Dismissed before the isAdded check so the dialog closes even when the
                    // fragment has left its activity.
                    LoaderDialog.dismiss();
                    // Once the fragment is detached, getContext and getActivity are no longer
                    // usable, so the response is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    // The server answers with plain strings: "Signup_User_Exist" for a taken name,
                    // "true" for success, and anything else is reported as an unknown error.
                    if (Objects.equals(response, "Signup_User_Exist")) {
                        SnackbarHelper.showAlert( rootView, getContext().getString(
                                R.string.Signup_Username_In_Use
                        ));
                    }
                    else if (Objects.equals(response, "true")) {
                        // save info and log in with the new account
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("pref_password", password);
                        editor.putString("pref_username", username);
                        editor.commit();
                        ((MainActivity)getActivity()).login(username);

                    } else {
                        SnackbarHelper.showAlert( rootView, getContext().getString( R.string.error_unknown ));
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures reach this listener instead of onResponse; unlike that
                    // path, it shows the connection error without checking isAdded.
                    LoaderDialog.dismiss();
                    NetworkErrors.showConnectionError(rootView, error, R.layout.snackbar_alert_black);
                }
            }
        ));
    }

    @Override
    public void onClick(View view) {
        // Only Button views are handled; clicks on any other view are ignored.
        if (view instanceof Button) {
            // check back button or yes/no
            Button button = (Button)view;
            String str_btn = button.getText().toString();
            // Back is recognised by label text, not id: a case-insensitive substring match on
            // "back" or "no", so a label such as "No" or "Go back" both step backwards.
            if (str_btn.toLowerCase().indexOf("back") >= 0
                    || str_btn.toLowerCase().indexOf("no") >= 0) {
                // Takes the last child whose visibility is VISIBLE as the current page; it stays
                // -1 if none is visible, and then nothing happens.
                int currentIndex = -1;
                for (int i = 0; i < viewFlipper.getChildCount(); i++) {
                    if (viewFlipper.getChildAt(i).getVisibility() == View.VISIBLE)
                        currentIndex = i;
                }
                // From the first page, back leaves the wizard by popping the fragment back stack;
                // from any later page it shows the previous one.
                if (currentIndex == 0)
                    getFragmentManager().popBackStack();
                else if (currentIndex > 0)
                    viewFlipper.showPrevious();
                return;
            }

            // bind forward button click
            switch (button.getId()) {
                case R.id.btn_basic:
                    viewFlipper.showNext();
                    break;
                case R.id.btn_appearance:
                    viewFlipper.showNext();
                    break;
                case R.id.btn_personality:
                    viewFlipper.showNext();
                    break;
                case R.id.btn_education:
                    viewFlipper.showNext();
                    break;
                case R.id.btn_work:
                    viewFlipper.showNext();
                    break;
                case R.id.btn_interest:
                    viewFlipper.showNext();
                    break;
                case R.id.btn_look:
                    viewFlipper.showNext();
                    break;
                case R.id.btn_other:
                    submitSignup();
                    break;
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view skips re-inflating and re-wiring listeners, which were already
        // attached to it the first time.
        if (rootView != null) {
            return rootView;
        }
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_signup, container, false);

        exHeader header = (exHeader)rootView.findViewById( R.id.header );
        header.setTitle("Create Account");

        // Replaces the fragment in R.id.rootFrag with the login page.
        rootView.findViewById( R.id.tip_login ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // display login page
                LoginFragment fragment = LoginFragment.newInstance();
                FragmentNavigator.showFragment( getActivity(), R.id.rootFrag, fragment );
            }
        });
        // Replaces the fragment in R.id.rootFrag with the reset password page.
        rootView.findViewById( R.id.tip_forget ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // display reset password page
                ResetPasswordFragment fragment = ResetPasswordFragment.newInstance();
                FragmentNavigator.showFragment( getActivity(), R.id.rootFrag, fragment );
            }
        });

        viewFlipper = (exViewFlipper)rootView.findViewById(R.id.viewFlipper);
        // All back, "no" and forward buttons share this fragment's onClick.
        rootView.findViewById(R.id.btn_no).setOnClickListener(this);
        rootView.findViewById(R.id.btn_previous0).setOnClickListener(this);
        rootView.findViewById(R.id.btn_previous1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_previous2).setOnClickListener((this));
        rootView.findViewById(R.id.btn_previous3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_previous4).setOnClickListener(this);
        rootView.findViewById(R.id.btn_previous5).setOnClickListener((this));
        rootView.findViewById(R.id.btn_previous6).setOnClickListener(this);
        rootView.findViewById(R.id.btn_previous7).setOnClickListener(this);
        rootView.findViewById(R.id.btn_previous8).setOnClickListener((this));
        rootView.findViewById(R.id.btn_basic).setOnClickListener(this);
        rootView.findViewById(R.id.btn_appearance).setOnClickListener(this);
        rootView.findViewById(R.id.btn_personality).setOnClickListener(this);
        rootView.findViewById(R.id.btn_education).setOnClickListener(this);
        rootView.findViewById(R.id.btn_work).setOnClickListener(this);
        rootView.findViewById(R.id.btn_interest).setOnClickListener(this);
        rootView.findViewById(R.id.btn_look).setOnClickListener(this);
        rootView.findViewById(R.id.btn_other).setOnClickListener(this);
        // The "yes" button advances one page without any checks.
        rootView.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.showNext();
            }
        });
        usernameField = (EditText)rootView.findViewById(R.id.signup_username);
        passwordField  = (EditText)rootView.findViewById(R.id.signup_psd);
        passwordAgainField  = (EditText)rootView.findViewById(R.id.signup_psd_again);
        nameError = (TextView)rootView.findViewById(R.id.error_name);
        passwordError = (TextView)rootView.findViewById(R.id.error_psd);
        passwordAgainError = (TextView)rootView.findViewById(R.id.error_psd_again);

        // Checks the name when the field loses focus, not while typing.
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String str_name = usernameField.getText().toString().toLowerCase();
                // Returns on gaining focus, or when the lowercased text equals the last checked
                // non-empty name, e.g. "Alice" then "alice" sends no second request.
                if (hasFocus || (!TextUtils.isEmpty(username) && Objects.equals(username, str_name))) {
                    return;
                }
                // The name is cached before validation, so an invalid name that is not edited is
                // not checked again on the next focus loss.
                username = str_name;
                if (!ProfanityFilter.isValidUsername(username)) {
                    nameError.setText(getString(R.string.invalid_username));
                    nameError.setVisibility(View.VISIBLE);
                } else {
                    nameError.setVisibility(View.GONE);
                    // ask the server whether the name is already taken
                    Map<String, String> params = new HashMap<>();
                    params.put("name",username);
                    // Asks the server whether the name is taken; only "Signup_User_Exist" shows an
                    // error, and every other reply hides it.
                    Volley.newRequestQueue(getContext()).add(new CookieRequest("apiout/ac",
                            params,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    switch (response) {
                                        case "Signup_User_Exist":
                                            nameError.setText(nameError.getResources().getString(
                                                    R.string.Signup_Username_In_Use
                                            ));
                                            nameError.setVisibility(View.VISIBLE);
                                            break;

                                        case "Signup_User_Not_Exist":
                                            nameError.setVisibility(View.GONE);
                                            break;

                                        default:
                                            nameError.setVisibility(View.GONE);
                                            break;
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // a failed availability check is ignored
                                }
                            }
                    ));
                }
            }
        });
        // Advances only when every check passes in order: name format, then profanity, then
        // password format, then the two passwords matching; the first failure shows its error and
        // stops.
        rootView.findViewById( R.id.btn_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username = usernameField.getText().toString().toLowerCase();
                if (!ProfanityFilter.isValidUsername(username)) {
                    nameError.setText(getString(R.string.invalid_username));
                    nameError.setVisibility(View.VISIBLE);
                } else if (!ProfanityFilter.containsNoProfanity(username)) {
                    nameError.setText(getString(R.string.invalid__username_blackwords));
                    nameError.setVisibility(View.VISIBLE);
                } else {
                    nameError.setVisibility(View.GONE);
                    password = passwordField.getText().toString();
                    if (!ProfanityFilter.isValidPassword(password)) {
                        passwordError.setVisibility(View.VISIBLE);
                    } else {
                        passwordError.setVisibility(View.GONE);
                        // Compares the saved password with the confirm field exactly, without
                        // trimming.
                        if (!Objects.equals(password, passwordAgainField.getText().toString())) {
                            passwordAgainError.setVisibility(View.VISIBLE);
                        } else {
                            passwordAgainError.setVisibility(View.GONE);
                            viewFlipper.showNext();
                        }
                    }
                }
            }
        });

        // Passes the three location spinners to LocationOptions with empty string arguments and
        // the bordered item layout; submitSignup later maps their selections back through the same
        // class.
        LocationOptions.bindLocationSpinners(
            (Spinner)rootView.findViewById(R.id.Spinner_country),
            (Spinner)rootView.findViewById(R.id.Spinner_state),
            (Spinner)rootView.findViewById(R.id.Spinner_city),
            "",
            "",
            "",
            "",
            R.layout.spinner_textview_border
        );

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // hide the extra actions while the keyboard shrinks the layout
        if (initialHeight == 0) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (initialHeight == 0) {
                        // The first layout pass records the full height, taken as the height with
                        // the keyboard hidden.
                        initialHeight = rootView.getHeight();
                    } else {
                        LinearLayout extraView  = (LinearLayout)rootView.findViewById(R.id.action_extra);
                        // A smaller height means the keyboard is up; for example 1800 recorded and
                        // 1100 now hides the extra row, and back at 1800 it is shown again.
                        if (initialHeight > rootView.getHeight()) {
                            // keyboard is up
                            if (extraView.getVisibility() != View.GONE)
                                extraView.setVisibility(View.GONE);
                        } else {
                            if (extraView.getVisibility() != View.VISIBLE)
                                extraView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
}
