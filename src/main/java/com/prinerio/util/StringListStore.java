package com.prinerio.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A null recentUnlocks means the list isn't loaded yet. isRecentUnlocksInitialized reports that,
 * and every write creates the list first.
 */
public class StringListStore {
    private static List<String> recentUnlocks;

    private static boolean initialized = false;

    /**
     * Appends with no duplicate check and skips empty strings. Bad JSON keeps whatever was read
     * before the error.
     */
    public static void loadRecentUnlocks(String jsonText) {
        if (recentUnlocks == null) {
            recentUnlocks = new ArrayList<>();
        }
        try {
            JSONArray data = new JSONArray(jsonText);
            for (int i = 0; i < data.length(); i++) {
                String item = data.getString(i);
                if (!TextUtils.isEmpty(item)) {
                    recentUnlocks.add(item);
                }
            }
        } catch (JSONException e) {
        }
    }

    public static boolean isRecentUnlocksInitialized() {
        return recentUnlocks != null;
    }

    public static void addRecentUnlock(String username) {
        if (recentUnlocks == null) {
            recentUnlocks = new ArrayList<>();
        }
        if (recentUnlocks.indexOf(username) < 0) {
            recentUnlocks.add(username);
        }
    }

    /**
     * On an unloaded list this only creates an empty one, which then counts as initialized.
     */
    public static void removeRecentUnlock(String username) {
        if (recentUnlocks == null) {
            recentUnlocks = new ArrayList<>();
        }
        else {
            if (recentUnlocks.indexOf(username) >= 0) {
                recentUnlocks.remove(username);
            }
        }
    }

    /**
     * A null or empty name always gives false.
     */
    public static boolean isRecentUnlock(String username) {
        return recentUnlocks != null && !TextUtils.isEmpty(username) && recentUnlocks.indexOf(username) >= 0;
    }
}
