/*
 * Shows the signed-in user's own profile and lets the user edit it in place. On its first
 * release() it reads the stored profile text and the public and private photo lists from
 * FileStorage on a single-thread executor, waiting for each read in turn. An empty or unparsable
 * read falls back to a CookieRequest sent through a fresh Volley queue. populateProfile copies the
 * profile JSON into fields and then wires the spinners, location texts and editable rows. Each
 * edit is compared with the stored value and, only when it differs, is sent with
 * NetworkErrors.enqueueRequest and written to the same JSON key through
 * FileStorage.setJsonFieldAsync. onAttachedToWindow must run before release(), because it looks up
 * every view that release() and populateProfile use.
 */
package com.prinerio.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.component.ViewComponent;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.ActivityResultHandler;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.util.LoaderUtils;
import com.prinerio.util.LocationOptions;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.SnackbarHelper;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.Popups.popCropSelect;
import com.prinerio.Popups.popEditGeo;
import com.prinerio.Popups.popSetting;
import com.prinerio.StApplication;
import com.prinerio.widgets.exImageRotator;
import com.prinerio.widgets.exSpinner;
import com.prinerio.widgets.exThumbPub;
import com.prinerio.widgets.exThumbPvt;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class compMe extends CoordinatorLayout implements ViewComponent, com.prinerio.widgets.exSpinner.OnSpinnerItemSelectedListener {
    /**
     * Every constructor call overwrites this, so it refers to the most recently created compMe.
     * getInstance returns it, snackbars in the request callbacks use it, and it is the parent for
     * the crop popup's layout.
     */
    private static compMe instance;
    public exThumbPub publicThumbs;
    public exThumbPvt privateThumbs;
    private ImageView userIcon;
    private ImageView verifiedIcon;
    /**
     * Profile values as last loaded or saved. Type, gender, sexuality, smoke, drink and drug hold
     * the form that LocationOptions.indexInArray returns, not the spinner text. Age holds the
     * spinner text itself, and country, state and city hold the codes that updateLocationText
     * turns into names.
     */
    private String profileType;
    private String age;
    private String gender;
    private String sexuality;
    private String drink;
    private String smoke;
    private String drug;
    private String country;
    private String state;
    private String city;
    private String appearance;
    private String personality;
    private String education;
    private String work;
    private String interest;
    private String lookFor;
    private String other;
    /**
     * All of these are assigned in onAttachedToWindow. onSpinnerItemSelected tells the spinners
     * apart only by their view ids.
     */
    private exSpinner ageSpinner;
    private exSpinner typeSpinner;
    private exSpinner genderSpinner;
    private exSpinner sexualitySpinner;
    private exSpinner smokeSpinner;
    private exSpinner drinkSpinner;
    private exSpinner drugSpinner;
    private TextView stateText;
    private TextView countryText;
    private TextView cityText;
    /**
     * In each row, child 1 is the TextView showing the value. setupEditableRow appends the inline
     * editor as child 2, and the cancel and save handlers remove it by that index.
     */
    private LinearLayout appearanceRow;
    private LinearLayout personalityRow;
    private LinearLayout educationRow;
    private LinearLayout workRow;
    private LinearLayout interestRow;
    private LinearLayout lookForRow;
    private LinearLayout otherRow;

    private exImageRotator reloadButton;
    private ViewGroup container;
    /**
     * Defaults to "Profile". getCompName returns it and setCompName replaces it.
     */
    private String compName = "Profile";
    /**
     * Set on the first release() call so the cached reads and the reload listener are set up only
     * once. Later calls take the else branch.
     */
    private boolean loaded = false;
    /**
     * Created in the constructor and shut down in release() after the third read. Only the three
     * cached reads ever use it.
     */
    private ExecutorService executor;
    private String userName;
    /**
     * Holds the crop popup most recently inflated after both permissions were granted.
     */
    private popCropSelect cropPopup;


    /**
     * This constructor is the one layout inflation uses. Views are not looked up here, because the
     * children are only found in onAttachedToWindow.
     */
    public compMe(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Puts initialValue into child 1 and installs a click listener that swaps that text for an
     * editor inflated from ex_edit_profile_more. Because setOnClickListener replaces any earlier
     * listener, calling this again after a reload does not stack handlers.
     */
    private void setupEditableRow(LinearLayout rowLayout, String initialValue) {
        TextView textView = (TextView) rowLayout.getChildAt(1);
        if (textView != null) {
            textView.setText(initialValue);
        }
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toggleKeyboard(v, false);
                // v should be the clicked LinearLayout (rowLayout)
                ViewGroup row = (ViewGroup) v;

                // If a view with R.id.save is already in the row, the editor is open, so a second
                // tap does nothing. This keeps each row to at most one editor.
                if (row.findViewById(R.id.save) == null) {
                    row.getChildAt(1).setVisibility(GONE);

                    // The layout is inflated with attachToRoot false and then added. That places
                    // it last, at index 2, after the hidden value text at index 1.
                    ViewGroup dynamicContent = (ViewGroup) LayoutInflater.from(getContext())
                            .inflate(R.layout.ex_edit_profile_more, row, false);
                    row.addView(dynamicContent);
                    // Child 1 is still the hidden value text. Its current contents seed the editor
                    // and later act as the baseline for the comparison on save.
                    TextView value = (TextView) row.getChildAt(1);
                    EditText editText = (EditText) row.findViewById(R.id.edit);
                    editText.setText(value.getText().toString());
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    // Places the cursor after the last character. For example, "Teacher" has
                    // length 7, so the cursor lands after the final "r".
                    editText.setSelection(editText.getText().length());
                    row.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel throws the edit away: it removes the editor at index 2 and
                            // shows the unchanged value text again.
                            row.removeView(row.getChildAt(2));
                            row.getChildAt(1).setVisibility(VISIBLE);
                        }
                    });
                    row.findViewById(R.id.save).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.toggleKeyboard(view, true);
                            // Both strings are trimmed, so "Teacher " and "Teacher" compare equal
                            // and nothing is sent.
                            String text = value.getText().toString().trim();
                            String newText = editText.getText().toString().trim();
                            if (!Objects.equals(text, newText)) {
                                // The row id chooses the request key, the endpoint path and the
                                // cached JSON key. An id outside these seven still updates the
                                // shown text below but sends and stores nothing.
                                if (row.getId() == R.id.user_appearance) {
                                    Map<String, String> data = new HashMap<>();
                                    data.put("appearance", newText);
                                    // The JSON key written here ("Appearance") is the same one
                                    // populateProfile reads, so the stored profile text and the
                                    // server receive the same value.
                                    NetworkErrors.enqueueRequest(data, "apiin/aj");
                                    FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Appearance", newText);
                                } else {
                                    if (row.getId() == R.id.user_personality) {
                                        Map<String, String> data = new HashMap<>();
                                        data.put("personality", newText);
                                        NetworkErrors.enqueueRequest(data, "apiin/an");
                                        FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Personality", newText);
                                    } else {
                                        if (row.getId() == R.id.user_education) {
                                            Map<String, String> data = new HashMap<>();
                                            data.put("education", newText);
                                            NetworkErrors.enqueueRequest(data, "apiin/ak");
                                            FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Education", newText);
                                        } else {
                                            if (row.getId() == R.id.user_work) {
                                                Map<String, String> data = new HashMap<>();
                                                data.put("work", newText);
                                                NetworkErrors.enqueueRequest(data, "apiin/al");
                                                FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Work", newText);
                                            } else {
                                                if (row.getId() == R.id.user_look) {
                                                    Map<String, String> data = new HashMap<>();
                                                    // The request key "look4" differs from the stored
                                                    // key "Lookfor". Keep the two in step with what
                                                    // populateProfile reads.
                                                    data.put("look4", newText);
                                                    NetworkErrors.enqueueRequest(data, "apiin/ao");
                                                    FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Lookfor", newText);
                                                } else {
                                                    if (row.getId() == R.id.user_other) {
                                                        Map<String, String> data = new HashMap<>();
                                                        data.put("other", newText);
                                                        NetworkErrors.enqueueRequest(data, "apiin/ap");
                                                        FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Other", newText);
                                                    } else {
                                                        if (row.getId() == R.id.user_interest) {
                                                            Map<String, String> data = new HashMap<>();
                                                            data.put("interest", newText);
                                                            NetworkErrors.enqueueRequest(data, "apiin/am");
                                                            FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Interest", newText);

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Only the row's text is updated. The matching field, such as
                                // this.appearance, keeps its loaded value, and the next edit of
                                // this row compares against this text instead.
                                value.setText(newText);
                            }
                            // The editor is closed whether or not anything changed.
                            row.removeView(row.getChildAt(2));
                            row.getChildAt(1).setVisibility(VISIBLE);
                        }
                    });
                }

            }
        });

    }

    /**
     * Hides the loader first, so the spinner is cleared even when parsing fails. Each getString or
     * getBoolean throws on a missing key or wrong type. The catch then skips every later step, so,
     * for example, a missing "Gender" leaves the spinners, location texts, editable rows and
     * avatar untouched.
     */
    private void populateProfile(JSONObject json) {
        LoaderUtils.hideLoader(container);
        try {
            // "GoogleVerified" selects the green or the black verified drawable. release() can
            // later turn the icon green, but never back to black.
            boolean gverified = json.getBoolean("GoogleVerified");
            // The fields are assigned before the spinners are set up, because onSpinnerItemSelected
            // compares each selection against these stored values.
            this.profileType = json.getString("SType");
            this.userName = json.getString("UserName");
            this.age = json.getString("Age");
            this.gender = json.getString("Gender");
            this.sexuality = json.getString("Sexuality");
            this.smoke = json.getString("Smoke");
            this.drink = json.getString("Drink");
            this.drug = json.getString("Drug");
            this.country = json.getString("Country");
            this.state = json.getString("State");
            this.city = json.getString("City");
            this.appearance = json.getString("Appearance");
            this.personality = json.getString("Personality");
            this.education = json.getString("Education");
            this.work = json.getString("Work");
            this.interest = json.getString("Interest");
            this.lookFor = json.getString("Lookfor");
            this.other = json.getString("Other");
            if (gverified) {
                verifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_verified_user_green_24dp, null));
            } else {
                verifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_verified_user_black_24dp, null));
            }
            verifiedIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!UserUtils.isGoogleVerified()){
                        // no action for unverified accounts
                    }
                }
            });
            // The edit button and the avatar both ask for photo permissions with request code
            // 10001. That same code reaches the crop popup.
            findViewById(R.id.btn_icon_edit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPhotoPermissions(10001);
                }
            });
            // Age is set before its listener is attached, so this setSelectedText cannot reach
            // onSpinnerItemSelected through a listener set in this call.
            ageSpinner.setSelectedText(this.age);
            ageSpinner.setOnSpinnerItemSelectedListener(this);
            // Stored values are mapped through the LocationOptions lists before display.
            // onSpinnerItemSelected maps a selection back with indexInArray, so the stored field
            // and the comparison use the same form. Age is the only spinner shown and stored as-is.
            typeSpinner.setSelectedText(LocationOptions.getOptionByIndex(this.profileType, LocationOptions.getTypes()));
            typeSpinner.setOnSpinnerItemSelectedListener(this);
            genderSpinner.setSelectedText(LocationOptions.getOptionByIndex(this.gender, LocationOptions.getGenders()));
            genderSpinner.setOnSpinnerItemSelectedListener(this);
            sexualitySpinner.setSelectedText(LocationOptions.getOptionByIndex(this.sexuality, LocationOptions.getSexualities()));
            sexualitySpinner.setOnSpinnerItemSelectedListener(this);
            smokeSpinner.setSelectedText(LocationOptions.getOptionByIndex(smoke, LocationOptions.getSmokes()));
            smokeSpinner.setOnSpinnerItemSelectedListener(this);
            drinkSpinner.setSelectedText(LocationOptions.getOptionByIndex(drink, LocationOptions.getDrinks()));
            drinkSpinner.setOnSpinnerItemSelectedListener(this);
            drugSpinner.setSelectedText(LocationOptions.getOptionByIndex(drug, LocationOptions.getDrugs()));
            drugSpinner.setOnSpinnerItemSelectedListener(this);
            // Converts the stored codes into display names through the LocationOptions lookups.
            updateLocationText();
            // All three location texts open the same popup, which is seeded with the current
            // codes.
            countryText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGeoEditPopup();
                }
            });
            stateText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGeoEditPopup();
                }
            });
            cityText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGeoEditPopup();
                }
            });

            // Each row shows the value just read. On a reload these calls reset both the text and
            // the click listener.
            setupEditableRow(appearanceRow, this.appearance);
            setupEditableRow(personalityRow, this.personality);
            setupEditableRow(educationRow, this.education);
            setupEditableRow(workRow, this.work);
            setupEditableRow(interestRow, this.interest);
            setupEditableRow(lookForRow, this.lookFor);
            setupEditableRow(otherRow, this.other);
            // The "Icon" flag and the stored gender are passed to UserUtils.setAvatarImage to pick
            // the avatar.
            UserUtils.setAvatarImage(userIcon,json.getBoolean("Icon"),this.gender);
            userIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPhotoPermissions(10001);
                }
            });

        } catch (JSONException e) {
            // incomplete profile data is ignored
        }
    }

    /**
     * Fetches the profile from "apiin/aa" with no parameter map. On success it parses the reply,
     * fills the view and only then saves the raw reply through writeTextAsync. populateProfile
     * handles its own JSONException, so the save happens whenever the reply itself is valid JSON.
     */
    private void loadProfile() {
        CookieRequest request = new CookieRequest(
                "apiin/aa",
                null, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The reload animation is stopped only in this callback and the error callback.
                // The two photo requests do not affect it.
                if (reloadButton.isRotating()) {
                    reloadButton.stopRotation();
                }

                // Two kinds of reply lead to the same alert and a logout broadcast: the literal
                // "User_Not_Existing", and any reply that is not valid JSON.
                if (Objects.equals(response, "User_Not_Existing")) {
                    SnackbarHelper.showAlert(instance, "Your profile does not exist any more.");
                    AppUtils.sendLogoutBroadcast(false);
                } else {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response);
                        populateProfile(obj);
                        FileStorage.writeTextAsync(UserUtils.currentUsername, response);
                    } catch (JSONException e) {
                        SnackbarHelper.showAlert(instance, "Your profile does not exist any more.");
                        AppUtils.sendLogoutBroadcast(false);
                    }

                }


            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loader must be hidden here, because populateProfile, which hides it on
                // success, does not run on failure.
                LoaderUtils.hideLoader(container);
                if (reloadButton.isRotating()) {
                    reloadButton.stopRotation();
                }
                NetworkErrors.showNetworkError(instance, error);
            }
        });
        // Each call creates a new request queue from the application context instead of sharing
        // one.
        Volley.newRequestQueue(StApplication.appContext).add(request);
    }

    /**
     * Passes the reply text from "apiin/at" unchanged to privateThumbs.loadThumbs. Errors are
     * shown, and this request neither touches the loader nor the reload animation.
     */
    private void loadPrivatePhotos() {
        CookieRequest request = new CookieRequest(
                "apiin/at",
                null, new Response.Listener<String>() {
            @Override
            public void onResponse(String objects) {
                privateThumbs.loadThumbs(objects);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkErrors.showNetworkError(instance, error);
            }
        });
        Volley.newRequestQueue(StApplication.appContext).add(request);
    }

    /**
     * Returns the most recently constructed compMe, or null if none has been created yet.
     */
    public static compMe getInstance() {
        return instance;
    }

    /**
     * Same pattern as the private list, using "apiin/ar" and the public thumbnail strip.
     */
    private void loadPublicPhotos() {
        CookieRequest request = new CookieRequest(
                "apiin/ar",
                null, new Response.Listener<String>() {
            @Override
            public void onResponse(String objects) {
                publicThumbs.loadThumbs(objects);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkErrors.showNetworkError(instance, error);
            }
        });
        Volley.newRequestQueue(StApplication.appContext).add(request);
    }

    /**
     * Inflates the popup with no parent and passes it the current country, state and city codes.
     */
    private void showGeoEditPopup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        popEditGeo popGeo = (popEditGeo) inflater.inflate(R.layout.pop_edit_geo, null);
        popGeo.show(this.country, this.state, this.city);
    }

    /**
     * Shows names looked up from the stored codes. setLocation skips this step because it receives
     * the names directly.
     */
    private void updateLocationText() {
        countryText.setText(LocationOptions.getCountryName(this.country));
        stateText.setText(LocationOptions.getStateName(this.state));
        cityText.setText(LocationOptions.getCityName(this.city));

    }

    /**
     * Replaces the avatar with an already decoded bitmap. No request is sent and nothing is
     * stored.
     */
    public void setUserIcon(Bitmap icon) {
        userIcon.setImageBitmap(icon);
    }



    //drop down item selected
    @Override
    public void onSpinnerItemSelected(exSpinner spinner, String value) {
        // The spinner's id selects the field. Every branch except age maps the selected text back
        // through indexInArray with the matching array resource. Only when the result differs from
        // the field does it update the field, enqueue the request and write the stored JSON key.
        // Selecting the option that is already stored is therefore a no-op.
        int id = spinner.getId();
        if (id == R.id.user_age) {
            if (!Objects.equals(this.age, value)) {
                this.age = value;
                Map<String, String> data = new HashMap<>();
                data.put("age", this.age);
                NetworkErrors.enqueueRequest(data, "apiin/ab");
                FileStorage.setJsonFieldAsync(UserUtils.currentUsername,"Age",value);
            }
        } else {
            if (id == R.id.user_type) {
                // Converts the display text back to the stored form, which is the same form
                // populateProfile passes to getOptionByIndex. This keeps the comparison below
                // consistent.
                String newT = LocationOptions.indexInArray(R.array.options_types, value);
                if (!Objects.equals(this.profileType, newT)) {
                    this.profileType = newT;
                    Map<String, String> data = new HashMap<>();
                    data.put("type", this.profileType);
                    NetworkErrors.enqueueRequest(data, "apiin/ac");
                    FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "SType", newT);


                }
            } else {
                if (id == R.id.user_gender) {
                    String newG = LocationOptions.indexInArray(R.array.options_genders, value);
                    if (!Objects.equals(this.gender, newG)) {
                        this.gender = newG;
                        Map<String, String> data = new HashMap<>();
                        data.put("gender", this.gender);
                        NetworkErrors.enqueueRequest(data, "apiin/ad");
                        FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Gender", newG);
                    }
                } else {
                    if (id == R.id.user_sexuality) {
                        String val = LocationOptions.indexInArray(R.array.options_sexualities, value);
                        if (!Objects.equals(val, this.sexuality)) {
                            this.sexuality = val;
                            Map<String, String> data = new HashMap<>();
                            // The request key is "sex", while the stored key is "Sexuality".
                            data.put("sex", this.sexuality);
                            NetworkErrors.enqueueRequest(data, "apiin/ae");
                            FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Sexuality", val);

                        }
                    } else {
                        if (id == R.id.user_drink) {
                            String val = LocationOptions.indexInArray(R.array.options_drinks, value);
                            if (!Objects.equals(val, this.drink)) {
                                if (!Objects.equals(val, drink)) {
                                    this.drink = val;
                                    Map<String, String> data = new HashMap<>();
                                    data.put("drink", this.drink);
                                    NetworkErrors.enqueueRequest(data, "apiin/af");
                                    FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Drink", val);
                                }

                            }
                        } else {
                            if (id == R.id.user_smoke) {
                                String val = LocationOptions.indexInArray(R.array.options_smokes, value);
                                if (!Objects.equals(val, this.smoke)) {
                                    this.smoke = val;
                                    Map<String, String> data = new HashMap<>();
                                    data.put("smoke", this.smoke);
                                    NetworkErrors.enqueueRequest(data, "apiin/ag");
                                    FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Smoke", val);

                                }
                            } else {
                                if (id == R.id.user_drug) {
                                    String val = LocationOptions.indexInArray(R.array.options_drugs, value);
                                    if (!Objects.equals(val, this.drug)) {
                                        this.drug = val;
                                        Map<String, String> data = new HashMap<>();
                                        data.put("drug", this.drug);
                                        NetworkErrors.enqueueRequest(data, "apiin/ah");
                                        FileStorage.setJsonFieldAsync(UserUtils.currentUsername, "Drug", val);


                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the exact keys "images/private/" and "images/public/" are handled; any other key is
     * ignored. The count is shown in parentheses, so 3 becomes "(3)".
     */
    public void updatePhotoCount(String bucketKey, int val) {
        if (Objects.equals(bucketKey, "images/private/")) {
            ((TextView) findViewById(R.id.pvt_photo_count)).setText("(" + val + ")");
        } else if (Objects.equals(bucketKey, "images/public/")) {
            ((TextView) findViewById(R.id.public_photo_count)).setText("(" + val + ")");
        }
    }

    /**
     * Takes the codes and their display names together and updates the fields and the texts in one
     * step. It sends no request and writes nothing to FileStorage.
     */
    public void setLocation(String countryCode, String stateCode, String cityCode, String countryVal, String stateVal, String cityVal) {
        this.country = countryCode;
        this.state = stateCode;
        this.city = cityCode;
        this.countryText.setText(countryVal);
        this.stateText.setText(stateVal);
        this.cityText.setText(cityVal);
    }

    /**
     * Appends one thumbnail, described by objs, to the public strip. loadThumbs handles whole
     * lists.
     */
    public void setPublicThumbs(JSONObject objs) {
        publicThumbs.addThumb(objs);
    }


    /**
     * Casts the context to Activity, so the component must be hosted directly by an Activity. The
     * listener is registered right after the request; the result is delivered later through
     * ActivityResultHandler's listener.
     */
    public void requestPhotoPermissions(int requestCode) {
        ((Activity) getContext()).requestPermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
        //check result
        ActivityResultHandler.setPermissionListener(new ActivityResultHandler.PermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // An interrupted request delivers empty arrays and counts as cancelled.
                if (grantResults.length < 2) return;
                // grantResults follows the order of the requested permissions: index 0 is storage
                // and index 1 is the camera.
                int storageResult = grantResults[0];
                int cameraResult = grantResults[1];

                // The crop popup opens only when both permissions are granted, and it gets the
                // same requestCode that was passed in.
                if (storageResult == PackageManager.PERMISSION_GRANTED && cameraResult == PackageManager.PERMISSION_GRANTED) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    // Passing instance as the parent with attachToRoot false gives the popup
                    // layout parameters without adding it to this view.
                    cropPopup = (popCropSelect) inflater.inflate(R.layout.pop_crop_select, compMe.instance, false);
                    cropPopup.show(requestCode);
                } else {
                    AppUtils.showToast("please grant all the permissions");
                }
            }
        });

    }

    /**
     * Appends one thumbnail, described by objs, to the private strip.
     */
    public void setPrivateThumbs(JSONObject objs) {
        privateThumbs.addThumb(objs);
    }

    /**
     * On the first call it shows the loader, then submits the stored profile, public list and
     * private list reads one at a time, waiting on each Future before going on. After that it
     * installs the reload listener. If a read throws InterruptedException or ExecutionException,
     * the remaining steps of the block are skipped.
     */
    @Override
    public void release() {

        // The flag is set before any work, so even a failed first load counts as loaded.
        if (!loaded) {
            loaded = true;
            // The loader is hidden by populateProfile, or by loadProfile's error callback when the
            // cached profile is missing.
            LoaderUtils.showLoader(container);
            try {
                Callable<String> readTask = new Callable<String>() {
                    @Override
                    public String call() {
                        return FileStorage.readText(UserUtils.currentUsername);
                    }
                };
                Future<String> future = executor.submit(readTask);
                String profileJsonString = future.get();
                // Stored text that is empty, null or not valid JSON all lead to the network
                // request.
                if (TextUtils.isEmpty(profileJsonString)) {
                    loadProfile();
                } else {
                    try {
                        JSONObject obj = new JSONObject(profileJsonString);
                        populateProfile(obj);
                    } catch (JSONException e) {
                        loadProfile();
                    }
                }

                Callable<String> readPubListTask = new Callable<String>() {
                    @Override
                    public String call() {
                        return FileStorage.readOwnPublicPhotos();
                    }
                };
                Future<String> pubFuture = executor.submit(readPubListTask);
                String publicPhotosJson = pubFuture.get();
                // A stored list means the public photos are loaded from local data. Otherwise they
                // are fetched.
                if (!TextUtils.isEmpty(publicPhotosJson)) {
                    publicThumbs.loadThumbs(publicPhotosJson);
                } else {
                    loadPublicPhotos();
                }

                Callable<String> readPvtListTask = new Callable<String>() {
                    @Override
                    public String call() {
                        return FileStorage.readOwnPrivatePhotos();
                    }
                };
                Future<String> pvtFuture = executor.submit(readPvtListTask);
                String privatePhotosJson = pvtFuture.get();
                // The reads are done and release() does not run them again, so the worker ends.
                executor.shutdown();
                // This mirrors the public list, using the private list and the private request.
                if (!TextUtils.isEmpty(privatePhotosJson)) {
                    privateThumbs.loadThumbs(privatePhotosJson);
                } else {
                    loadPrivatePhotos();
                }

                // The reload listener is installed only once, at the end of the first successful
                // load.
                reloadButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // While the button is rotating, taps are ignored. This prevents a second
                        // set of the three requests from being queued. The rotation is stopped in
                        // loadProfile's callbacks.
                        if (!reloadButton.isRotating()) {
                            // The loader is shown again; populateProfile or the error callback
                            // hides it when the profile reply arrives.
                            LoaderUtils.showLoader(container);
                            loadProfile();
                            loadPublicPhotos();
                            loadPrivatePhotos();
                        }
                    }
                });

            } catch (InterruptedException e) {

            } catch (ExecutionException e) {

            }
        } else {
            // Later calls only turn the icon green once the account reports as verified, and they
            // remove the icon's click listener.
            if (UserUtils.isGoogleVerified()) {
                verifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_verified_user_green_24dp, null));
                verifiedIcon.setOnClickListener(null);
            }

        }


    }

    /**
     * Returns "Profile" unless setCompName has replaced it.
     */
    @Override
    public String getCompName() {
        return compName;
    }

    /**
     * Reports this view's own visibility.
     */
    @Override
    public int getViewVisibility() {
        return this.getVisibility();
    }

    /**
     * Runs on every attach and looks up the views through instance, which is this unless a newer
     * compMe has been constructed since. The form views are searched inside R.id.box. The name,
     * reload button, avatar and settings button are searched across the whole component.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((TextView) instance.findViewById(R.id.user_name)).setText(AppUtils.capitalize(UserUtils.currentUsername));
        container = (ViewGroup) instance.findViewById(R.id.box);
        verifiedIcon = (ImageView) container.findViewById(R.id.google);
        ageSpinner = (exSpinner) container.findViewById(R.id.user_age);
        typeSpinner = (exSpinner) container.findViewById(R.id.user_type);
        genderSpinner = (exSpinner) container.findViewById(R.id.user_gender);
        sexualitySpinner = (exSpinner) container.findViewById(R.id.user_sexuality);
        smokeSpinner = (exSpinner) container.findViewById(R.id.user_smoke);
        drinkSpinner = (exSpinner) container.findViewById(R.id.user_drink);
        drugSpinner = (exSpinner) container.findViewById(R.id.user_drug);
        stateText = (TextView) container.findViewById(R.id.user_state);
        countryText = (TextView) container.findViewById(R.id.user_country);
        cityText = (TextView) container.findViewById(R.id.user_city);
        appearanceRow = (LinearLayout) container.findViewById(R.id.user_appearance);
        personalityRow = (LinearLayout) container.findViewById(R.id.user_personality);
        educationRow = (LinearLayout) container.findViewById(R.id.user_education);
        workRow = (LinearLayout) container.findViewById(R.id.user_work);
        interestRow = (LinearLayout) container.findViewById(R.id.user_interest);
        lookForRow = (LinearLayout) container.findViewById(R.id.user_look);
        otherRow = (LinearLayout) container.findViewById(R.id.user_other);
        privateThumbs = (exThumbPvt) container.findViewById(R.id.scroll_pvt);
        publicThumbs = (exThumbPub) container.findViewById(R.id.scroll_public);
        reloadButton = (exImageRotator) instance.findViewById(R.id.btn_reload);
        userIcon = (ImageView) instance.findViewById(R.id.user_icon);
        // Each tap inflates a new settings popup with no parent and shows it.
        instance.findViewById(R.id.btn_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                popSetting popSetting = (popSetting) inflater.inflate(R.layout.pop_setting, null);
                popSetting.show();
            }
        });
    }

    /**
     * Sets the name that getCompName returns.
     */
    public void setCompName(String name) {
        this.compName = name;
    }

    /**
     * Applies the animation to this view.
     */
    @Override
    public void setViewAnimation(Animation ani) {
        this.setAnimation(ani);
    }

    /**
     * Sets this view's own visibility, which getViewVisibility then reports.
     */
    @Override
    public void setViewVisibility(int vi) {
        this.setVisibility(vi);
    }


}
