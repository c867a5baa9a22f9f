package com.prinerio.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A null recentUnlocks means the list isn't loaded yet. isLikedPhotoIdsLoaded reports that,
 * and every write creates the list first.
 */
public class StringListStore {
    /** IDs of the photos the user has liked. */
    private static List<String> recentUnlocks;

    private static boolean initialized = false;

    /**
     * Appends with no duplicate check and skips empty strings. Bad JSON keeps whatever was read
     * before the error.
     */
    public static void loadLikedPhotoIds(String jsonText) {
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

    public static boolean isLikedPhotoIdsLoaded() {
        return recentUnlocks != null;
    }

    public static void addLikedPhotoId(String photoId) {
        if (recentUnlocks == null) {
            recentUnlocks = new ArrayList<>();
        }
        if (recentUnlocks.indexOf(photoId) < 0) {
            recentUnlocks.add(photoId);
        }
    }

    /**
     * On an unloaded list this only creates an empty one, which then counts as initialized.
     */
    public static void removeLikedPhotoId(String photoId) {
        if (recentUnlocks == null) {
            recentUnlocks = new ArrayList<>();
        }
        else {
            if (recentUnlocks.indexOf(photoId) >= 0) {
                recentUnlocks.remove(photoId);
            }
        }
    }

    /**
     * A null or empty id always gives false.
     */
    public static boolean isLikedPhotoId(String photoId) {
        return recentUnlocks != null && !TextUtils.isEmpty(photoId) && recentUnlocks.indexOf(photoId) >= 0;
    }
}
