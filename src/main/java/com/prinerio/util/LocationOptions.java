/*
 * Loads option lists and location data from string-array resources and answers lookups between
 * codes and display names. Each list is built on first request and cached in a static field, so
 * later calls return the same instance and callers must not modify it; getStateNames and
 * getCityNames return fresh lists instead. Countries are parsed from colon-separated entries into
 * key/value pairs, and states and cities into three-field region entries whose parentCode links a
 * city to its state and a state to its country. bindLocationSpinners uses these lookups to chain
 * three spinners, so a country selection refills the states and a state selection refills the
 * cities.
 */
package com.prinerio.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.prinerio.R;
import com.prinerio.StApplication;
import com.prinerio.adapter.TitledSpinnerAdapter;
import com.prinerio.model.KeyValue;
import com.prinerio.model.RegionEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LocationOptions {
    /**
     * Lazily filled caches, each null until its getter first runs.
     */
    private static ArrayList<String> genders;
    private static ArrayList<String> sexualities;

    private static ArrayList<String> smokes;
    private static ArrayList<String> drinks;
    private static ArrayList<String> drugs;
    private static ArrayList<String> types;

    /**
     * Parsed location caches. countryNames mirrors the values of countries in the same order.
     */
    private static ArrayList<KeyValue> countries;
    private static ArrayList<RegionEntry> states;
    private static ArrayList<RegionEntry> cities;

    private static ArrayList<String> countryNames;
    private static ArrayList<String> sounds;

    /**
     * Returns the position of value in the resource array as a string, or "-1" when it is absent.
     * This string form is what getOptionByIndex compares against.
     */
    public static String indexInArray(int arrayRes, String value) {
        int index = -1;
        String[] options = StApplication.appContext.getResources().getStringArray(arrayRes);
        for (int i = 0; i < options.length; i++) {
            if (Objects.equals(options[i], value)) {
                index = i;
                break;
            }
        }
        return index + "";
    }

    public static ArrayList<String> getGenders() {
        if (genders == null) {
            // The resource array is copied into an ArrayList once, and that same list is returned
            // on every later call; the other option getters follow the same pattern.
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.options_genders);
            genders = new ArrayList<>();
            for (int i = 0; i < options.length; i++) genders.add(options[i]);
        }
        return genders;
    }

    public static ArrayList<String> getSexualities() {
        if (sexualities == null) {
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.options_sexualities);
            sexualities = new ArrayList<>();
            for (int i = 0; i < options.length; i++) sexualities.add(options[i]);
        }
        return sexualities;
    }

    public static ArrayList<String> getSmokes() {
        if (smokes == null) {
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.options_smokes);
            smokes = new ArrayList<>();
            for (int i = 0; i < options.length; i++) smokes.add(options[i]);
        }
        return smokes;
    }

    public static ArrayList<String> getDrinks() {
        if (drinks == null) {
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.options_drinks);
            drinks = new ArrayList<>();
            for (int i = 0; i < options.length; i++) drinks.add(options[i]);
        }
        return drinks;
    }

    public static ArrayList<String> getDrugs() {
        if (drugs == null) {
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.options_drugs);
            drugs = new ArrayList<>();
            for (int i = 0; i < options.length; i++) drugs.add(options[i]);
        }
        return drugs;
    }

    public static ArrayList<String> getTypes() {
        if (types == null) {
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.options_types);
            types = new ArrayList<>();
            for (int i = 0; i < options.length; i++) types.add(options[i]);
        }
        return types;
    }

    /**
     * The index is compared as text against each position. "2" returns the third option, while
     * "02", "-1" or an out-of-range number returns "".
     */
    public static String getOptionByIndex(String index, List<String> options) {
        if (TextUtils.isEmpty(index) || options.size() == 0) {
            return "";
        } else {
            for (int i = 0; i < options.size(); i++) {
                if (Objects.equals(index, String.valueOf(i))) return options.get(i);
            }
            return "";
        }
    }

    public static ArrayList<KeyValue> getCountries() {
        if (countries == null) {
            countries = new ArrayList<>();
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.countries);
            for (String option : options) {
                // Each entry is split on colons. The first part becomes the key (the code) and the
                // second the value (the name).
                String[] token = option.split(":");
                // Entries with an empty code or name are skipped.
                if (!TextUtils.isEmpty(token[0]) && !TextUtils.isEmpty(token[1])) {
                    KeyValue entry = new KeyValue(token[0], token[1]);
                    countries.add(entry);
                }
            }
        }
        return countries;
    }

    public static ArrayList<String> getCountryNames() {
        if (countryNames == null) {
            countryNames = new ArrayList<>();
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.countries);
            for (String option : options) {
                String[] token = option.split(":");
                // Uses the same filter as getCountries, so this list lines up index for index with
                // the values of getCountries.
                if (!TextUtils.isEmpty(token[0]) && !TextUtils.isEmpty(token[1])) {
                    countryNames.add(token[1]);
                }
            }
        }
        return countryNames;
    }

    /**
     * Linear search by code. An unknown or null code yields "".
     */
    public static String getCountryName(String code) {
        String name = "";
        ArrayList<KeyValue> entries = getCountries();
        for (KeyValue entry : entries) {
            if (Objects.equals(code, entry.key)) {
                name = entry.value;
                break;
            }
        }
        return name;
    }

    /**
     * Reverse lookup by exact display name. The spinner's default entry, or any other unmatched
     * name, yields "".
     */
    public static String getCountryCode(String name) {
        String code = "";
        ArrayList<KeyValue> entries = getCountries();
        for (KeyValue entry : entries) {
            if (Objects.equals(name, entry.value)) {
                code = entry.key;
                break;
            }
        }
        return code;
    }

    public static ArrayList<RegionEntry> getStates() {
        if (states == null) {
            states = new ArrayList<>();
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.states);
            for (String option : options) {
                String[] token = option.split(":");
                // Only entries whose three colon-separated fields are all non-empty become
                // RegionEntry objects.
                if (!TextUtils.isEmpty(token[0]) && !TextUtils.isEmpty(token[1]) && !TextUtils.isEmpty(token[2])) {
                    RegionEntry entry = new RegionEntry(token[0], token[1], token[2]);
                    states.add(entry);
                }
            }
        }
        return states;
    }

    public static String getStateName(String code) {
        String name = "";
        ArrayList<RegionEntry> entries = getStates();
        for (RegionEntry entry : entries) {
            // State codes are looked up without the country, so the first entry with a matching
            // code wins.
            if (Objects.equals(code, entry.code)) {
                name = entry.name;
                break;
            }
        }
        return name;
    }

    public static String getStateCode(String countryCode, String name) {
        String code = "";
        ArrayList<RegionEntry> entries = getStates();
        for (RegionEntry entry : entries) {
            // Both the name and the parent country code must match, so an equal name under another
            // country is not returned.
            if (Objects.equals(name, entry.name) && Objects.equals(countryCode, entry.parentCode)) {
                code = entry.code;
                break;
            }
        }
        return code;
    }

    public static ArrayList<RegionEntry> getCities() {
        if (cities == null) {
            cities = new ArrayList<>();
            String[] options = StApplication.appContext.getResources().getStringArray(R.array.cities);
            for (String option : options) {
                String[] token = option.split(":");
                if (!TextUtils.isEmpty(token[0]) && !TextUtils.isEmpty(token[1]) && !TextUtils.isEmpty(token[2])) {
                    RegionEntry city = new RegionEntry(token[0], token[1], token[2]);
                    cities.add(city);
                }
            }
        }
        return cities;
    }

    public static String getCityName(String code) {
        String name = "";
        ArrayList<RegionEntry> entries = getCities();
        for (RegionEntry entry : entries) {
            if (Objects.equals(code, entry.code)) {
                name = entry.name;
                break;
            }
        }
        return name;
    }

    public static String getCityCode(String stateCode, String name) {
        String code = "";
        ArrayList<RegionEntry> entries = getCities();
        for (RegionEntry entry : entries) {
            // As in getStateCode, the parent state code must match as well as the name.
            if (Objects.equals(name, entry.name) && Objects.equals(stateCode, entry.parentCode)) {
                code = entry.code;
                break;
            }
        }
        return code;
    }

    public static ArrayList<String> getStateNames(String countryCode) {
        // A new list is built on each call, so callers such as bindLocationSpinners may insert a
        // default entry without altering the cache. This local list shadows the cached field of
        // the same name.
        ArrayList<String> states = new ArrayList<>();
        ArrayList<RegionEntry> entries = getStates();
        for (RegionEntry entry : entries) {
            if (Objects.equals(entry.parentCode, countryCode)) states.add(entry.name);
        }
        return states;
    }

    public static ArrayList<String> getCityNames(String stateCode) {
        ArrayList<String> cities = new ArrayList<>();
        ArrayList<RegionEntry> entries = getCities();
        for (RegionEntry entry : entries) {
            if (Objects.equals(entry.parentCode, stateCode)) cities.add(entry.name);
        }
        return cities;
    }

    /**
     * Joins the resolved names from smallest to largest, with ", " between parts. City, state and
     * country codes give "City, State, Country", while a country code alone gives just its name. A
     * first code that resolves to nothing adds "" and no separator.
     */
    public static String formatLocation(String countryCode, String stateCode, String cityCode) {
        String location = "";
        if (!TextUtils.isEmpty(cityCode)) location += getCityName(cityCode);
        if (!TextUtils.isEmpty(stateCode)) {
            if (!TextUtils.isEmpty(location)) location += ", ";
            location += getStateName(stateCode);
        }
        if (!TextUtils.isEmpty(countryCode)) {
            if (!TextUtils.isEmpty(location)) location += ", ";
            location += getCountryName(countryCode);
        }
        return location;
    }

    public static void bindLocationSpinners(final Spinner countrySpinner, final Spinner stateSpinner, final Spinner citySpinner,
                                            String countryCode, String stateCode, String cityCode,
                                            final String defaultValue, final int itemLayout) {
        // Saved codes are turned into names because the adapters and selectSpinnerValue work with
        // display names.
        final String country = getCountryName(countryCode);
        final String state = getStateName(stateCode);
        final String city = getCityName(cityCode);
        // copy so the default entry is not added to the cached list
        List<String> countries = new ArrayList<>(LocationOptions.getCountryNames());
        // A non-empty defaultValue becomes the first item of each spinner. Choosing it resolves to
        // no code, so the next spinner then holds only the default entry.
        if (!TextUtils.isEmpty(defaultValue)) countries.add(0, defaultValue);

        final TitledSpinnerAdapter countryAdapter = new TitledSpinnerAdapter(countrySpinner, countries,
                countrySpinner.getContext().getString(R.string.spinner_country),
                country, itemLayout);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the chosen display name and converts it back to a code for the state
                // lookup.
                String selectedCountry = countrySpinner.getSelectedItem().toString();
                countryAdapter.setSelected(selectedCountry);
                String countryCode = getCountryCode(selectedCountry);
                List<String> states = LocationOptions.getStateNames(countryCode);

                if (!TextUtils.isEmpty(defaultValue)) states.add(0, defaultValue);

                TitledSpinnerAdapter stateAdapter = new TitledSpinnerAdapter(stateSpinner, states,
                        stateSpinner.getContext().getString(R.string.spinner_state),
                        state, itemLayout);
                stateSpinner.setAdapter(stateAdapter);
                // The state listener reads this tag to resolve a state name to its code, so it
                // depends on a country having been selected first.
                stateSpinner.setTag(countryCode);
                // Reselects the saved state if its name is in the new list; otherwise the spinner
                // keeps the selection the adapter gave it.
                selectSpinnerValue(stateSpinner, state);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedState = stateSpinner.getSelectedItem().toString();
                // The adapter is read back from the spinner because the country listener replaces
                // it on every country change.
                TitledSpinnerAdapter stateAdapter = (TitledSpinnerAdapter) stateSpinner.getAdapter();
                stateAdapter.setSelected(selectedState);
                String stateCode = getStateCode(stateSpinner.getTag().toString(), selectedState);
                List<String> cities = LocationOptions.getCityNames(stateCode);

                if (!TextUtils.isEmpty(defaultValue)) cities.add(0, defaultValue);

                TitledSpinnerAdapter cityAdapter = new TitledSpinnerAdapter(citySpinner, cities,
                        citySpinner.getContext().getString(R.string.spinner_city),
                        city, itemLayout);
                citySpinner.setAdapter(cityAdapter);
                // The saved city name is reselected only when it appears in the new state's city
                // list.
                selectSpinnerValue(citySpinner, city);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The listeners are attached before the country adapter is set, so the initial selection
        // cascades into the state and city spinners.
        countrySpinner.setAdapter(countryAdapter);
        selectSpinnerValue(countrySpinner, country);
    }

    /**
     * Maps a stored sound name to its raw resource. Any other name, including "no sound" from
     * getSounds, gives 0, which playNotificationSound treats as silence. A null name throws,
     * because a switch on a String dereferences it.
     */
    public static int getSoundResId(String soundName) {
        int soundResId = 0;
        switch (soundName) {
            case "sound1":
                soundResId = R.raw.sound1;
                break;
            case "sound2":
                soundResId = R.raw.sound2;
                break;
            case "sound3":
                soundResId = R.raw.sound3;
                break;
            case "sound4":
                soundResId = R.raw.sound4;
                break;
            case "sound5":
                soundResId = R.raw.sound5;
                break;
            case "sound6":
                soundResId = R.raw.sound6;
                break;
            case "sound7":
                soundResId = R.raw.sound7;
                break;
            case "sound8":
                soundResId = R.raw.sound8;
                break;
            case "sound9":
                soundResId = R.raw.sound9;
                break;
        }
        return soundResId;
    }

    /**
     * The last entry has no resource, so choosing it disables playback in playNotificationSound.
     */
    public static ArrayList<String> getSounds() {
        if (sounds == null) {
            sounds = new ArrayList<>();
            sounds.add("sound1");
            sounds.add("sound2");
            sounds.add("sound3");
            sounds.add("sound4");
            sounds.add("sound5");
            sounds.add("sound6");
            sounds.add("sound7");
            sounds.add("sound8");
            sounds.add("sound9");
            sounds.add("no sound");
        }
        return sounds;
    }

    /**
     * Compares each adapter value with the given name and selects the first match. With no match,
     * the selection is unchanged.
     */
    public static void selectSpinnerValue(Spinner spinner, String selectedValue) {
        TitledSpinnerAdapter adapter = (TitledSpinnerAdapter) spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (Objects.equals(adapter.getValue(i), selectedValue)) {
                spinner.setSelection(i);
                break;
            }
        }
    }
}
