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

import com.a.a.a.m;
import com.a.a.k;
import com.a.a.p;
import com.a.a.u;
import com.prinerio.AppResources;
import com.prinerio.components.compMe;
import com.prinerio.utils.NetworkUtils;
import com.prinerio.network.MultipartRequest;
import com.prinerio.widgets.MessageBar;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exEditText;
import com.prinerio.widgets.exHeader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen popup for publishing a photo with a description. showPhoto must run first, because
 * it sets the bitmap, the popup and the input and button fields that uploadPhoto reads.
 */
public class popNewPubPhoto extends ScrollView {
    private ViewGroup container;
    private PopupWindow popupWindow;
    private ScrollView rootView = this;
    private Bitmap photoBitmap;
    private exEditText descriptionInput;
    private exButtonRotator submitButton;
    public popNewPubPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While the submit button is rotating an upload is in flight, so repeated taps send only one
     * request. Both the success and the error callbacks stop the rotation.
     */
    private void uploadPhoto() {
        if (submitButton.isRotating())
            return;
        submitButton.startRotating();
        // The bitmap is compressed once, up front. getFileParams later reads these same bytes when
        // the request body is built.
        final ByteArrayOutputStream imageByte = new ByteArrayOutputStream();
        photoBitmap.compress(
                Bitmap.CompressFormat.WEBP, getContext().getResources().getInteger(
                        AppResources.integer.webp_compress_rate),
                imageByte);
        MultipartRequest stringRequest = new MultipartRequest(
                "apiin/dc",
                new p.b_2<k>() {
                    @Override
                    public void a(k response) {
                        submitButton.stopRotating();
                        try {
                            // The response body is parsed as JSON and stored as the new public
                            // thumbnails. The popup closes only if parsing succeeds; otherwise it
                            // stays open and shows an alert.
                            String result = new String(response.b);
                            JSONObject reader = new JSONObject(result);
                            compMe.getInstance().setPublicThumbs(reader);
                            popupWindow.dismiss();
                        } catch (JSONException e) {
                            MessageBar.showAlert(rootView, "Failed to save your public photo.");
                        }
                    }
                },
                new p.a_2() {
                    @Override
                    public void a(u error) {
                        submitButton.stopRotating();
                        NetworkUtils.showNetworkError(rootView, error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> l() {
                Map<String, String> params = new HashMap<>();
                // The description is trimmed, and an empty one is sent as an empty string.
                params.put("description", descriptionInput.getText().toString().trim());
                return params;
            }
            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParams() {
                Map<String, MultipartRequest.FilePart> params = new HashMap<>();
                // The file goes under the "avatar" field. Its name and MIME type match the WebP
                // format used for compression above.
                params.put("avatar", new MultipartRequest.FilePart("photo.webp", imageByte.toByteArray(), "image/webp"));
                return params;
            }
        };
        m.a(getContext()).a(stringRequest);
    }

    public void showPhoto(Bitmap bitmap) {
        photoBitmap = bitmap;
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        // The layout must have one ViewGroup child under this scroll view, and that child must
        // have the exHeader as its first child.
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
        ((ImageView)findViewById(AppResources.id.img)).setImageBitmap(bitmap);
        descriptionInput = (exEditText)container.findViewById(AppResources.id.edit);
        submitButton = (exButtonRotator)container.findViewById(AppResources.id.btn);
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
