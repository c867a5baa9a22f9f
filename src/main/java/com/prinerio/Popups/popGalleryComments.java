/*
 * Shows a photo's comments in a full-screen popup, loading them page by page and posting new ones.
 * show builds the popup and wires the views. When the count is positive, it also loads the first
 * page, and each time the list reaches its bottom loadComments fetches the next page until a short
 * page arrives. Fetched and posted comments all go through addComment into the shared comments
 * list that backs the adapter. Because the view fields are assigned only in show, it must run
 * before any other method.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.R;
import com.prinerio.adapter.CommentAdapter;
import com.prinerio.model.Comment;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.AppUtils;
import com.prinerio.util.NetworkErrors;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exEditText;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen popup that lists a photo's comments page by page and lets the user post a new one.
 * The view fields are only set in show, so show must run before any other method here.
 */
public class popGalleryComments extends LinearLayout {
    /**
     * Backs the adapter, and the id of its last element is the cursor for the next page request.
     */
    private ArrayList<Comment> comments = new ArrayList<Comment>();
    private exListView listView;
    private exEditText commentInput;
    private exButtonRotator sendButton;
    private PopupWindow popupWindow;
    private CommentAdapter adapter;
    private String photoId;
    /**
     * Used as the anchor view for snackbars and error messages from inside anonymous listeners,
     * where this would be the listener itself.
     */
    private popGalleryComments self = this;


    public popGalleryComments(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the request by list state. An empty list asks apiin/bq for the first page by photo id;
     * otherwise apiin/br returns the page after the last held comment's id. Both callbacks hide
     * the footer loader before parsing or reporting, so the spinner stops on success and on
     * failure alike.
     */
    private void loadComments(){
        if (comments.size() == 0){
            Map<String, String> params = new HashMap<>();
            params.put("fid", photoId);
            CookieRequest request = new CookieRequest("apiin/bq", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    listView.hideFooterLoader();
                    parseComments(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listView.hideFooterLoader();
                    NetworkErrors.showNetworkError(self, error);
                }
            });
            Volley.newRequestQueue(getContext()).add(request);
        }
        else {
            Map<String, String> params = new HashMap<>();
            params.put("fid", photoId);
            // With comments of ids 41, 37 and 30 loaded in that order, lid is "30".
            params.put("lid", String.valueOf(comments.get(comments.size() - 1).id));
            CookieRequest request = new CookieRequest("apiin/br", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    listView.hideFooterLoader();
                    parseComments(response);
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
     * Builds one Comment from the fields ID, User, Icon, Gender, CDate and Desc. If any field is
     * missing or has the wrong type, the JSONException is swallowed and the entry is skipped
     * without touching the list.
     */
    private void addComment(JSONObject commentJSON){
        try{
            Comment comment = new Comment(commentJSON.getInt("ID")
                    , commentJSON.getString("User")
                    , commentJSON.getBoolean("Icon")
                    , commentJSON.getString("Gender")
                    , commentJSON.getString("CDate")
                    , commentJSON.getString("Desc")
            );
            comments.add(comment);
            // Refreshes the list after every single append, so a page of 10 entries triggers 10
            // notifications.
            adapter.notifyDataSetChanged();
        }
        catch(JSONException ex){
        }
    }

    private void submitComment(){
        // Trimmed first, so leading and trailing spaces don't count toward the length check.
        String comment = commentInput.getText().toString().trim();
        // The length test alone already rejects empty input; for example "nice pic" has 8
        // characters and is refused.
        if (TextUtils.isEmpty(comment) || comment.length() < 10)
            SnackbarHelper.showAlert(self, "Your comment is a little short. Please enter more words.");
        else if (AppUtils.checkAndRememberRecent(comment))
            SnackbarHelper.showAlert(self, getContext().getString(R.string.error_repeated_similar_message));
        else{
            // The rotating state also marks a send in flight. The click handler in show ignores
            // clicks while it rotates, so both the success and error callbacks must stop it.
            sendButton.startRotating();
            Map<String, String> params = new HashMap<>();
            params.put("id", photoId);
            params.put("desc", comment);
            CookieRequest request = new CookieRequest("apiin/bp", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sendButton.stopRotating();
                    // The box is cleared before parsing, so it is emptied even when the response
                    // is not a valid JSON object.
                    commentInput.setText("");
                    try{
                        // The response is read as a single comment object in the same shape
                        // addComment expects.
                        JSONObject newComment = new JSONObject(response);
                        addComment(newComment);
                        listView.setSelection(0);
                        Toast.makeText(getContext(), "Your new comment is saved.", Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException ex){}
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sendButton.stopRotating();
                    NetworkErrors.showConnectionError(self, error, R.layout.snackbar_alert_black);
                }
            });
            Volley.newRequestQueue(getContext()).add(request);
        }
    }

    /**
     * Appends every object of a JSON array through addComment. A page with fewer than 10 entries
     * is taken as the last one: the bottom listener is removed so scrolling no longer fetches, and
     * the end footer replaces the loader. Text that isn't a JSON array is ignored.
     */
    public void parseComments(String commentsStr){
        try{
            JSONArray commentsData = new JSONArray(commentsStr);
            if (commentsData.length() > 0)
                for (int i = 0; i  < commentsData.length(); i++)
                    addComment(commentsData.getJSONObject(i));

            // For example, 7 entries end paging, while 10 entries leave it on for another request.
            if (commentsData.length() < 10) {
                listView.setBottomReachedListener(null);
                listView.showFooterEnd();
            }
        }
        catch(JSONException ex){
        }
    }

    /**
     * count is the comment count as text from the caller. The popup is created focusable, so the
     * text input can take the keyboard.
     */
    public void show(String photoID, String count){
        photoId = photoID;

        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(self, Gravity.CENTER, 0, 0);

        // The header is expected to be the first child of this layout.
        exHeader header = (exHeader) getChildAt(0);
        header.setTitle("Comments");
        header.getLeftDrawable().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        sendButton = (exButtonRotator) findViewById(R.id.btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sendButton.isRotating())
                    submitComment();
            }
        });
        commentInput = (exEditText) self.findViewById(R.id.edittext);
        listView = (exListView) findViewById(R.id.listView);

        adapter = new CommentAdapter(getContext(), comments, popupWindow);
        listView.setAdapter(adapter);
        try{
            // Parsing decides the start. "3" installs the bottom listener, shows the loader and
            // fetches page one. "0" shows the end footer. Text that doesn't parse as an integer
            // throws and also ends on the end footer.
            if (Integer.parseInt(count) > 0){
                listView.setBottomReachedListener(new com.prinerio.widgets.exListView.BottomReachedListener() {
                    @Override
                    public void onBottomReached() {
                        loadComments();
                    }
                });
                listView.showFooterLoader();
                loadComments();
            }
            else{
                listView.showFooterEnd();
            }
        } catch (Exception ex){
            listView.showFooterEnd();
        }
    }
}
