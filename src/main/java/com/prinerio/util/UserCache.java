/*
 * Keeps process-wide static caches: user records as JSON objects keyed by their "UserName" field,
 * a likers list of names from "apiin/bn" and a likedUsers list of names from "apiin/bo". refresh
 * fills the two name lists from the server, and callers add records, look names up, and ask for up
 * to 10 names not already shown. The send methods only queue a request through
 * NetworkErrors.enqueueRequest; the local lists change through removeLikedUser and the add
 * methods.
 */
package com.prinerio.util;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.StApplication;
import com.prinerio.model.PhotoList;
import com.prinerio.network.CookieRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCache {
    /**
     * Records are matched by their "UserName" string; addUserRecord also sets LID, Age, Gender,
     * Country, State, City and Icon.
     */
    private static JSONArray userRecords = new JSONArray();

    private static ArrayList<String> likers = new ArrayList<>();

    private static ArrayList<String> likedUsers = new ArrayList<>();

    /**
     * For each requested name, copies every record with that UserName into the result, so
     * duplicate records or repeated requests yield repeated entries; names with no record are
     * listed once each in missingUsers. Example: requests [a, b, b] with only a cached give
     * records [a] and missing [b]. A record without a UserName string throws and ends the scan,
     * returning what was gathered so far.
     */
    public static PhotoList resolveUsers(List<String> usernames) {
        JSONArray records = new JSONArray();
        List<String> missingUsers = new ArrayList<>();
        try {
            for (int i = 0; i < usernames.size(); i++) {
                String userToFind = usernames.get(i);
                boolean found = false;
                for (int j = 0; j < userRecords.length(); j++) {
                    JSONObject item = userRecords.getJSONObject(j);
                    if (Objects.equals(item.getString("UserName"), userToFind)) {
                        records.put(item);
                        found = true;
                    }
                }
                if (!found && missingUsers.indexOf(userToFind) < 0) {
                    missingUsers.add(userToFind);
                }
            }
        } catch (JSONException e) {
        }
        return new PhotoList(missingUsers, records);
    }

    /**
     * Up to 10 names that are both likers and liked users and not already in visibleUsers, in
     * likers order.
     */
    public static ArrayList<String> getUnseenMutualLikes(ArrayList<String> visibleUsers) {
        ArrayList<String> users = new ArrayList<>();
        if (likers == null || likedUsers == null) {
            return users;
        }

        int limit = 10;

        int count = 0;
        for (int i = 0; i < likers.size(); i++) {
            String item = likers.get(i);
            for (int j = 0; j < likedUsers.size(); j++) {
                String item2 = likedUsers.get(j);
                // Each liker is compared with every liked user; the add methods keep both lists
                // free of duplicates, so a name is added at most once.
                if (Objects.equals(item, item2) && visibleUsers.indexOf(item2) < 0) {
                    users.add(item);
                    count++;
                    if (count >= limit) {
                        return users;
                    }
                }
            }
        }

        return users;
    }

    /**
     * Fires two independent requests whose replies can arrive in any order: "apiin/bo" adds to
     * likedUsers and "apiin/bn" adds to likers. Replies merge into the lists without removing
     * names, a reply that is not a JSON array is ignored, and network errors change nothing.
     */
    public static void refresh() {
        Volley.newRequestQueue(StApplication.appContext).add(new CookieRequest("apiin/bo", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    addLikedUsers(jsonArray);
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }));
        Volley.newRequestQueue(StApplication.appContext).add(new CookieRequest("apiin/bn", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    addLikers(jsonArray);
                    if (jsonArray.length() > 0) {
                        // The stored name is read before element 0 of the new reply overwrites
                        // last_liker_name.txt.
                        String previousLikerName = FileStorage.readText("last_liker_name");
                        FileStorage.writeTextAsync("last_liker_name", jsonArray.getString(0));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (Objects.equals(jsonArray.getString(i), previousLikerName)) {
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }));
    }

    /**
     * Removes the first occurrence only and sends no request; sendUnlike is a separate call.
     */
    public static void removeLikedUser(String username) {
        if (likedUsers.indexOf(username) >= 0) {
            likedUsers.remove(username);
        }
    }

    /**
     * Puts the name at the front of likedUsers if it is absent. A record is added only when
     * none with this name exists, and an existing record keeps its old fields. LID is always 0
     * here.
     */
    public static void addUserRecord(String name, String age, String gender, String country, String state, String city, boolean icon) {
        boolean existing = false;
        try {
            if (likedUsers.indexOf(name) < 0) {
                likedUsers.add(0, name);
            }

            for (int i = 0; i < userRecords.length(); i++) {
                JSONObject item = userRecords.getJSONObject(i);
                if (Objects.equals(name, item.getString("UserName"))) {
                    existing = true;
                }
            }
            if (!existing) {
                JSONObject item = new JSONObject();
                item.put("LID", 0);
                item.put("UserName", name);
                item.put("Age", age);
                item.put("Gender", gender);
                item.put("Country", country);
                item.put("State", state);
                item.put("City", city);
                item.put("Icon", icon);
                userRecords.put(item);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The try sits inside the loop, so an element that getString rejects is skipped and the rest
     * still load; names already present are not added again, and new ones go to the end.
     */
    public static void addLikedUsers(JSONArray users) {
        for (int i = 0; i < users.length(); i++) {
            try {
                String item = users.getString(i);
                if (likedUsers.indexOf(item) < 0) {
                    likedUsers.add(item);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Returns up to 10 likers not in visibleUsers, in likers order; an empty likers list gives an
     * empty result.
     */
    public static ArrayList<String> getUnseenLikers(ArrayList<String> visibleUsers) {
        ArrayList<String> users = new ArrayList<>();
        if (likers == null || likers.size() <= 0) {
            return users;
        }

        int limit = 10;

        int count = 0;
        for (int i = 0; i < likers.size(); i++) {
            String item = likers.get(i);
            if (visibleUsers.indexOf(item) < 0) {
                users.add(item);
                count++;
                if (count >= limit) {
                    return users;
                }
            }
        }

        return users;
    }

    /**
     * Same merging rule as addLikedUsers: appends absent names at the end and skips failing
     * elements one by one.
     */
    public static void addLikers(JSONArray users) {
        for (int i = 0; i < users.length(); i++) {
            try {
                String item = users.getString(i);
                if (likers.indexOf(item) < 0) {
                    likers.add(item);
                }
            } catch (JSONException e) {
            }
        }
    }

    public static boolean isLikedUser(String userToFind) {
        return likedUsers != null && likedUsers.indexOf(userToFind) >= 0;
    }

    /**
     * Up to 10 liked users not in visibleUsers. Names from addUserRecord come first because they
     * are inserted at index 0.
     */
    public static ArrayList<String> getUnseenLikedUsers(ArrayList<String> visibleUsers) {
        ArrayList<String> users = new ArrayList<>();
        if (likedUsers == null) {
            return users;
        }

        int limit = 10;

        int count = 0;
        for (int i = 0; i < likedUsers.size(); i++) {
            String item = likedUsers.get(i);
            if (visibleUsers.indexOf(item) < 0) {
                users.add(item);
                count++;
                if (count >= limit) {
                    return users;
                }
            }
        }

        return users;
    }

    /**
     * Appends records with no check for an existing UserName, unlike addUserRecord, so
     * resolveUsers can then return the same user twice. The try wraps the whole loop, so the first
     * element that is not a JSON object stops the rest.
     */
    public static void addUserRecords(JSONArray records) {
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject item = records.getJSONObject(i);
                userRecords.put(item);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Sends the name as "name" to "apiin/bv" through NetworkErrors.enqueueRequest; local lists are
     * left as they are.
     */
    public static void sendUnlike(String usernameToUnlike) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", usernameToUnlike);
        NetworkErrors.enqueueRequest(parameters, "apiin/bv");
    }

    /**
     * Same pattern as sendUnlike, aimed at "apiin/dk".
     */
    public static void sendProfileDismiss(String usernameToDismiss) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", usernameToDismiss);
        NetworkErrors.enqueueRequest(parameters, "apiin/dk");
    }
}
