/*
 * Lists the users who liked a photo in a full-screen popup, in pages fetched from the server. show
 * sets the photo id and views, and it starts the first load when the count is positive. Each time
 * the list reaches its bottom, the page after the last held liker is loaded, until a page of fewer
 * than 10 arrives. Entries accumulate in likers, which backs the adapter. show must run first
 * because it assigns every view field.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.R;
import com.prinerio.adapter.LikerAdapter;
import com.prinerio.model.Liker;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.NetworkErrors;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class popGalleryLikers extends LinearLayout {
    private LikerAdapter adapter;
    /**
     * Shared with the adapter, and the id of its last element is the paging cursor.
     */
    private ArrayList<Liker> likers = new ArrayList<Liker>();
    private String photoId;
    private exListView listView;
    private PopupWindow popupWindow;
    /**
     * Set in show and used as the anchor for error snackbars from inside listeners.
     */
    private LinearLayout self;

    public popGalleryLikers(Context context, AttributeSet attrs) {
        super(context,attrs);
    }



    /**
     * Shows the footer loader on every call, then requests apiin/bd for the first page when the
     * list is empty, or apiin/be for the page after the last liker's id. Both callbacks hide the
     * loader again.
     */
    private void loadLikers(){
        listView.showFooterLoader();
        if (likers.size() == 0) {
            Map<String, String> params = new HashMap<>();
            params.put("fid", photoId);
            CookieRequest request = new CookieRequest("apiin/bd", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    listView.hideFooterLoader();
                    parseLikers(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listView.hideFooterLoader();
                    NetworkErrors.showConnectionError(self, error, R.layout.snackbar_alert_black);
                }
            });
            Volley.newRequestQueue(getContext()).add(request);
        }
        else {
            Map<String, String> params = new HashMap<>();
            params.put("fid", photoId);
            // If the last held liker has id 12, lid is "12".
            params.put("lid", likers.get(likers.size() - 1).id + "");
            CookieRequest request = new CookieRequest("apiin/be", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    listView.hideFooterLoader();
                    parseLikers(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listView.hideFooterLoader();
                    NetworkErrors.showConnectionError(self, error, R.layout.snackbar_alert_black);
                }
            });
            Volley.newRequestQueue(getContext()).add(request);
        }
    }

    /**
     * Turns each object of the JSON array into a Liker from LID, UserName, Icon, Age, Gender,
     * Country, State and City, and appends it. A JSONException on any entry ends the whole pass:
     * earlier entries stay, later ones are dropped and the short-page check below is skipped.
     */
    private void parseLikers(String likersStr) {
        try{
            JSONArray likersData = new JSONArray(likersStr);
            for (int i = 0; i < likersData.length(); i++) {
                JSONObject likerJSON = likersData.getJSONObject(i);
                Liker liker = new Liker(likerJSON.getInt("LID")
                        , likerJSON.getString("UserName")
                        , likerJSON.getBoolean("Icon")
                        , likerJSON.getString("Age")
                        , likerJSON.getString("Gender")
                        , likerJSON.getString("Country")
                        , likerJSON.getString("State")
                        , likerJSON.getString("City")
                );
                likers.add(liker);
                adapter.notifyDataSetChanged();
            }
            // Fewer than 10 entries marks the end: the end footer shows and the bottom listener is
            // cleared, so no further fetch starts.
            if (likersData.length() < 10) {
                listView.showFooterEnd();
                listView.setBottomReachedListener(null);
            }
            } catch(JSONException ex){}
    }

    public void show(String photoID, String count){
        photoId = photoID;
        // Must be set before the popup shows, because the error callbacks use it as their anchor.
        self = this;

        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(self, Gravity.CENTER, 0, 0);
        exHeader header = (exHeader) self.getChildAt(0);
        header.setTitle("Likers");
        header.getLeftDrawable().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        listView = (exListView) findViewById(R.id.listView);
        adapter = new LikerAdapter(getContext(), likers, popupWindow);
        listView.setAdapter(adapter);
        try{
            // A positive count installs the bottom listener and loads page one. Zero, or text that
            // doesn't parse as an integer, shows the end footer without any request.
            if (Integer.parseInt(count) > 0){
                listView.setBottomReachedListener(new com.prinerio.widgets.exListView.BottomReachedListener() {
                    @Override
                    public void onBottomReached() {
                        loadLikers();
                    }
                });
                loadLikers();
            } else{
                listView.showFooterEnd();
            }
        } catch (Exception ex){
            listView.showFooterEnd();
        }
    }
}
