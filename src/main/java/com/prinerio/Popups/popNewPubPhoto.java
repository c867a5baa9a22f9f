/*
 * Shows a full-screen popup for adding a public photo with a description, then uploads both as one
 * multipart request. showPhoto must run first: it stores the bitmap, opens the popup and binds the
 * header, preview image, description field and submit button that uploadPhoto reads later.
 * uploadPhoto compresses the bitmap to WebP and posts it with the trimmed description. A reply
 * that parses as JSON goes to the shared compMe instance and closes the popup, while a parse
 * failure or network error shows a snackbar and leaves the popup open for another try.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.android.volley.toolbox.Volley;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.R;
import com.prinerio.components.compMe;
import com.prinerio.util.NetworkErrors;
import com.prinerio.network.MultipartRequest;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exEditText;
import com.prinerio.widgets.exHeader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class popNewPubPhoto extends ScrollView {
    private ViewGroup container;
    private PopupWindow popupWindow;
    /**
     * Held in a field so the anonymous listeners below can use this view as the snackbar anchor.
     */
    private ScrollView rootView = this;
    private Bitmap photoBitmap;
    private exEditText descriptionInput;
    private exButtonRotator submitButton;
    public popNewPubPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void uploadPhoto() {
        // The submit button's rotating state doubles as the in-flight flag, so taps during an
        // upload send nothing more.
        if (submitButton.isRotating())
            return;
        submitButton.startRotating();
        // The whole bitmap is compressed into memory before the request is built; getFileParams
        // reads this same stream when Volley assembles the body.
        final ByteArrayOutputStream imageByte = new ByteArrayOutputStream();
        // The WebP quality comes from an integer resource rather than a literal.
        photoBitmap.compress(
                Bitmap.CompressFormat.WEBP, getContext().getResources().getInteger(
                        R.integer.webp_compress_rate),
                imageByte);
        MultipartRequest request = new MultipartRequest(
                "apiin/dc",
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // Stopped before parsing, so the spinner halts on success and on a parse
                        // failure alike.
                        submitButton.stopRotating();
                        try {
                            // The body bytes are decoded with the platform default charset.
                            String result = new String(response.data);
                            JSONObject reader = new JSONObject(result);
                            // The parsed reply becomes compMe's public thumbnails, and the popup
                            // closes only if this line runs without a JSONException.
                            compMe.getInstance().setPublicThumbs(reader);
                            popupWindow.dismiss();
                        } catch (JSONException e) {
                            SnackbarHelper.showAlert(rootView, "Failed to save your public photo.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        submitButton.stopRotating();
                        NetworkErrors.showNetworkError(rootView, error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only trimmed, never checked, so an empty description is sent as an empty string.
                params.put("description", descriptionInput.getText().toString().trim());
                return params;
            }
            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParams() {
                Map<String, MultipartRequest.FilePart> params = new HashMap<>();
                // The photo goes under the field name "avatar" as photo.webp with type image/webp.
                params.put("avatar", new MultipartRequest.FilePart("photo.webp", imageByte.toByteArray(), "image/webp"));
                return params;
            }
        };
        // Each upload creates its own request queue.
        Volley.newRequestQueue(getContext()).add(request);
    }

    public void showPhoto(Bitmap bitmap) {
        photoBitmap = bitmap;
        // A focusable popup that fills the parent; each call builds a new window.
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // Assumes the scroll view's first child is the container, and that the container's first
        // child is the exHeader.
        container = (ViewGroup)rootView.getChildAt(0);
        exHeader header = (exHeader)container.getChildAt(0);
        header.getLeftDrawable().setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                }
        );
        header.setTitle("Add Public Photo");
        ((ImageView)findViewById(R.id.img)).setImageBitmap(bitmap);
        descriptionInput = (exEditText)container.findViewById(R.id.edit);
        submitButton = (exButtonRotator)container.findViewById(R.id.btn);
        submitButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uploadPhoto();
                    }
                }
        );
    }
}
