/*
 * Keeps a static in-memory list of liked photo ids, filled from a JSON array of strings and
 * updated one id at a time.
 */
package com.prinerio.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A null likedPhotoIds means the list isn't loaded yet. isLikedPhotoIdsLoaded reports that,
 * and every write creates the list first.
 */
public class StringListStore {
    private static List<String> likedPhotoIds;

    private static boolean initialized = false;

    /**
     * Appends every non-empty string of the array without clearing earlier entries or checking for
     * duplicates, so calling it again adds the same ids again. Text that is not a JSON array adds
     * nothing, but the list is still created, so isLikedPhotoIdsLoaded then reports true.
     */
    public static void loadLikedPhotoIds(String jsonText) {
        if (likedPhotoIds == null) {
            likedPhotoIds = new ArrayList<>();
        }
        try {
            JSONArray data = new JSONArray(jsonText);
            for (int i = 0; i < data.length(); i++) {
                String item = data.getString(i);
                if (!TextUtils.isEmpty(item)) {
                    likedPhotoIds.add(item);
                }
            }
        } catch (JSONException e) {
        }
    }

    public static boolean isLikedPhotoIdsLoaded() {
        return likedPhotoIds != null;
    }

    public static void addLikedPhotoId(String photoId) {
        if (likedPhotoIds == null) {
            likedPhotoIds = new ArrayList<>();
        }
        // Adds only when absent, so liking twice keeps one entry.
        if (likedPhotoIds.indexOf(photoId) < 0) {
            likedPhotoIds.add(photoId);
        }
    }

    public static void removeLikedPhotoId(String photoId) {
        if (likedPhotoIds == null) {
            likedPhotoIds = new ArrayList<>();
        }
        else {
            if (likedPhotoIds.indexOf(photoId) >= 0) {
                // remove(Object) drops the first matching entry.
                likedPhotoIds.remove(photoId);
            }
        }
    }

    /**
     * A null or empty id always gives false.
     */
    public static boolean isLikedPhotoId(String photoId) {
        return likedPhotoIds != null && !TextUtils.isEmpty(photoId) && likedPhotoIds.indexOf(photoId) >= 0;
    }
}
