/*
 * Builds a two-tab search screen inside a ScrollView: an advanced search by age range, type,
 * gender, sexuality, location and photo, and a search by user name. onAttachedToWindow looks up
 * the child views and wires the buttons, and release then fills the tabs and location spinners, so
 * both depend on that lookup having run. Each search posts its fields through CookieRequest, spins
 * its button until the reply arrives, renders the returned JSON array as clickable user rows in
 * that tab's result box, and caches the raw reply through FileStorage.
 */
package com.prinerio.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.R;
import com.prinerio.adapter.TitledSpinnerAdapter;
import com.prinerio.component.ViewComponent;
import com.prinerio.model.TabItem;
import com.prinerio.network.CookieRequest;
import com.prinerio.templates.tSearcher;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.util.LocationOptions;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.ProfanityFilter;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exSpinner;
import com.prinerio.widgets.exTabs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its only direct child to be a layout holding the exTabs at index 0 and the tab content
 * group at index 1, because onAttachedToWindow casts them by position.
 */
public class compSearch extends ScrollView implements ViewComponent
{
    /**
     * Lets the anonymous error listeners pass this view to NetworkErrors.showNetworkError, where a
     * bare this would mean the listener object.
     */
    private compSearch self;

    /**
     * Set by release on its first call so that the tab items and location spinners are bound once;
     * later calls do nothing.
     */
    private boolean initialized;

    private String compName;

    private ArrayList<TabItem> tabItems;

    private exTabs tabs;

    private ViewGroup tabContent;

    private ViewGroup advancedResults;

    private ViewGroup userResults;

    private exSpinner ageFromSpinner;

    private exSpinner ageToSpinner;

    private exSpinner genderSpinner;

    private exSpinner sexualitySpinner;

    private exSpinner typeSpinner;

    private Spinner countrySpinner;

    private Spinner stateSpinner;

    private Spinner citySpinner;

    private CheckBox photoCheckBox;

    private exButtonRotator advancedButton;

    private exButtonRotator nameButton;

    private EditText nameEditText;

    private RadioGroup searchTypeGroup;

    public compSearch(Context context, AttributeSet attrs) {
        super(context, attrs);

        self = this;
        compName = "Search";
        initialized = false;
    }

    /**
     * Replaces the panel's children with one tSearcher row per element of the JSON array text, in
     * array order, or with the ex_no_record view when the array is empty; each row is bound to its
     * object and opens that user's profile on tap. If the text is not a JSON array, or an element
     * is not an object, the exception is caught and the panel keeps only the rows added before it,
     * so a non-array reply leaves it empty.
     */
    private void showResults(String jsonText, ViewGroup panel) {
        panel.removeAllViews();
        try {
            JSONArray results = new JSONArray(jsonText);
            if (results.length() == 0) {
                final View emptyUI = LayoutInflater.from(getContext()).inflate(R.layout.ex_no_record, null);
                panel.addView(emptyUI);
            }
            else {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject data = results.getJSONObject(i);
                    // Inflated against tabContent only for layout parameters, since attach is
                    // false, then inserted into panel at index i, which matches the loop order.
                    tSearcher row = (tSearcher)LayoutInflater.from(getContext()).inflate(R.layout.template_user_search, tabContent, false);
                    panel.addView(row, i);
                    row.bind(data);
                    row.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tSearcher clickedRow = (tSearcher)view;
                            UserUtils.openProfile(getContext(), clickedRow.getUsername());
                        }
                    });
                }
            }
        }
        catch (JSONException e) {
        }
    }

    /**
     * Sends the advanced form to "apiin/bj" and shows the reply in advancedResults. A tap while
     * the button is still rotating is ignored, so one request per button runs at a time; both the
     * success and the error callback stop the rotation, which makes the button usable again.
     */
    private void searchAdvanced() {
        if (advancedButton.isRotating()) {
            return;
        }
        advancedButton.startRotating();

        String country = countrySpinner.getSelectedItem().toString();
        String state = stateSpinner.getSelectedItem().toString();
        String city = citySpinner.getSelectedItem().toString();

        // Order matters: the country name becomes a code first, the state lookup takes that
        // country code, and the city lookup takes the resulting state code, so reordering these
        // lines would pass names where codes are expected.
        country = LocationOptions.getCountryCode(country);
        state = LocationOptions.getStateCode(country, state);
        city = LocationOptions.getCityCode(state, city);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("agefrom", ageFromSpinner.getSelectedItem().toString());
        parameters.put("ageto", ageToSpinner.getSelectedItem().toString());
        // Type, gender and sexuality are sent as what LocationOptions.indexInArray returns for the
        // selected label in the named string array, not as the label text.
        parameters.put("type", LocationOptions.indexInArray(R.array.options_types, typeSpinner.getSelectedItem().toString()));
        parameters.put("gender", LocationOptions.indexInArray(R.array.options_genders, genderSpinner.getSelectedItem().toString()));
        parameters.put("sexuality", LocationOptions.indexInArray(R.array.options_sexualities, sexualitySpinner.getSelectedItem().toString()));
        parameters.put("country", country);
        parameters.put("state", state);
        parameters.put("city", city);
        parameters.put("photo", String.valueOf(photoCheckBox.isChecked()));

        Volley.newRequestQueue(getContext()).add(new CookieRequest("apiin/bj", parameters, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                advancedButton.stopRotating();
                showResults(response, advancedResults);
                // The raw reply is cached as search_advanced_result.txt in the app files directory
                // after the rows are built.
                FileStorage.writeTextAsync("search_advanced_result", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                advancedButton.stopRotating();
                NetworkErrors.showNetworkError(self, error);
            }
        }));
    }

    /**
     * Searches "apiin/bi" by the trimmed name text in the mode picked by the checked radio button:
     * the first sends type 1 and requires ProfanityFilter.isValidUsername to pass, the second
     * sends type 2 and only needs at least 4 characters. A failed check shows the invalid_username
     * toast and stops the rotation before returning, so the button can be tapped again; both modes
     * render into userResults and cache the reply as search_username_result.txt.
     */
    private void searchByName() {
        if (nameButton.isRotating()) {
            return;
        }
        nameButton.startRotating();

        String username = nameEditText.getText().toString().trim();
        if (searchTypeGroup.getCheckedRadioButtonId() == R.id.search_radioBtn1) {
            if (!ProfanityFilter.isValidUsername(username)) {
                AppUtils.showToast(getContext().getString(R.string.invalid_username));
                nameButton.stopRotating();
                return;
            }

            Map<String, String> parameters = new HashMap<>();
            parameters.put("username", username.trim());
            parameters.put("type", "1");
            Volley.newRequestQueue(getContext()).add(new CookieRequest("apiin/bi", parameters, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    nameButton.stopRotating();
                    showResults(response, userResults);
                    FileStorage.writeTextAsync("search_username_result", response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    nameButton.stopRotating();
                    NetworkErrors.showNetworkError(self, error);
                }
            }));
        }
        else if (searchTypeGroup.getCheckedRadioButtonId() == R.id.search_radioBtn2) {
            // Example: "  abc " trims to "abc", length 3, and is rejected; "abcd" passes.
            if (username.length() < 4) {
                AppUtils.showToast(getContext().getString(R.string.invalid_username));
                nameButton.stopRotating();
                return;
            }

            Map<String, String> parameters = new HashMap<>();
            parameters.put("username", username.trim());
            parameters.put("type", "2");
            Volley.newRequestQueue(getContext()).add(new CookieRequest("apiin/bi", parameters, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    nameButton.stopRotating();
                    showResults(response, userResults);
                    FileStorage.writeTextAsync("search_username_result", response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    nameButton.stopRotating();
                    NetworkErrors.showNetworkError(self, error);
                }
            }));
        }
    }

    //
    // **************************************************
    // *  ViewComponent Realizations
    // **************************************************
    //

    @Override
    public void setViewVisibility(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public int getViewVisibility() {
        return this.getVisibility();
    }

    @Override
    public void setViewAnimation(Animation animation) {
        setAnimation(animation);
    }

    @Override
    public String getCompName() {
        return compName;
    }

    public void setCompName(String name) {
        compName = name;
    }

    /**
     * Runs its body on the first call only: adds the Advanced and Name tab items with the down and
     * up arrow icons, hands them to tabs together with tabContent, and binds the country, state
     * and city spinners with empty initial values and "no preference". It reads tabs, tabContent
     * and the three location spinners, so it must come after onAttachedToWindow has assigned them.
     */
    @Override
    public void release() {
        if (!initialized) {
            initialized = true;

            tabItems = new ArrayList<>();
            tabItems.add(new TabItem("Advanced", false, R.drawable.ic_direction_down_black, R.drawable.ic_direction_up_black));
            tabItems.add(new TabItem("Name", false, R.drawable.ic_direction_down_black, R.drawable.ic_direction_up_black));

            tabs.setTabs(tabItems, tabContent);

            LocationOptions.bindLocationSpinners(countrySpinner, stateSpinner, citySpinner, "", "", "", "no preference", R.layout.spinner_textview_unborder);
        }
    }

    /**
     * Looks up the child views on every attach and reassigns the fields and listeners; release and
     * both search methods use these fields, so none of them should run before the first attach.
     */
    @Override
    public void onAttachedToWindow () {
        super.onAttachedToWindow();

        ViewGroup layout = (ViewGroup)self.getChildAt(0);

        tabs = (exTabs)layout.getChildAt(0);
        tabContent = (ViewGroup)layout.getChildAt(1);

        advancedResults = (ViewGroup)tabContent.findViewById(R.id.box_advanced);
        userResults = (ViewGroup)tabContent.findViewById(R.id.box_user);

        ageFromSpinner = (exSpinner)findViewById(R.id.search_age_from);
        ageToSpinner = (exSpinner)findViewById(R.id.search_age_to);
        genderSpinner = (exSpinner)findViewById(R.id.search_gender);
        sexualitySpinner = (exSpinner)findViewById(R.id.search_sexualiy);
        typeSpinner = (exSpinner)findViewById(R.id.search_type);
        countrySpinner = (Spinner)findViewById(R.id.search_country);
        stateSpinner = (Spinner)findViewById(R.id.search_state);
        citySpinner = (Spinner)findViewById(R.id.search_city);
        photoCheckBox = (CheckBox)findViewById(R.id.search_photo);
        // Each time a From age is picked, the To list is rebuilt to hold only ages above it, up to
        // the last entry of options_ages, and the previous To age is reselected if still in range.
        // Both current selections must be numeric text, since Integer.parseInt throws
        // NumberFormatException otherwise.
        ageFromSpinner.setOnSpinnerItemSelectedListener(new com.prinerio.widgets.exSpinner.OnSpinnerItemSelectedListener() {
            @Override
            public void onSpinnerItemSelected(exSpinner spinner, String item) {
                int ageFrom = Integer.parseInt(ageFromSpinner.getSelectedItem().toString());
                int ageTo = Integer.parseInt(ageToSpinner.getSelectedItem().toString());
                String [] ages = getContext().getResources().getStringArray(R.array.options_ages);
                int highestAge = Integer.parseInt(ages[ages.length - 1]);
                ArrayList<String> values = new ArrayList<>();
                int indexToSelect = -1;
                // Example: ageFrom 20, highest age 60, ageTo 25 gives values "21" to "60" (40
                // items) and indexToSelect 5, the counter i at which 20 + i equals 25. If ageTo is
                // not above ageFrom, indexToSelect stays -1 and no selection is set; if ageFrom is
                // the highest age, values is empty.
                for (int i = 1; i <= highestAge - ageFrom; i++) {
                    values.add(ageFrom + i + "");
                    if (ageFrom + i == ageTo) {
                        indexToSelect = i;
                    }
                }
                TitledSpinnerAdapter adapter = new TitledSpinnerAdapter(ageToSpinner, values, "Age To", "", R.layout.spinner_textview_unborder);
                ageToSpinner.setAdapter(adapter);
                if (indexToSelect >= 0) {
                    ageToSpinner.setSelection(indexToSelect);
                }
            }
        });

        advancedButton = (exButtonRotator)tabContent.findViewById(R.id.search_btn_advanced);
        nameButton = (exButtonRotator)tabContent.findViewById(R.id.search_btn_name);
        advancedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchAdvanced();
            }
        });
        nameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.toggleKeyboard(view, true);
                searchByName();
            }
        });
        nameEditText = (EditText)tabContent.findViewById(R.id.search_name);
        searchTypeGroup = (RadioGroup)tabContent.findViewById(R.id.serch_radio);
    }
}
