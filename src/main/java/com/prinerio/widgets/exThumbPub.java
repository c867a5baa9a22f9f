/*
 * Manages a horizontal strip of public photo thumbnails, keeping a JSON array of photo records in
 * step with the thumbnail views. The strip's first child must be a container whose own first child
 * is an add button; onAttachedToWindow stores that container and wires the button, so it must run
 * before loadThumbs, addThumb or removeThumb. Each change to the array is written to storage
 * through saveThumbs, which also reports the new count.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.prinerio.R;
import com.prinerio.Popups.popGalleryPub;
import com.prinerio.components.compMe;
import com.prinerio.templates.tThumbnail;
import com.prinerio.util.FileStorage;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class exThumbPub extends HorizontalScrollView {
    /**
     * Photo records in the order received; thumbnail views appear in reverse of this order.
     */
    private JSONArray thumbs;
    private ViewGroup thumbContainer;

    public exThumbPub(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbs = new JSONArray();
    }

    private void saveThumbs() {
        FileStorage.writeOwnPublicPhotos(thumbs.toString());
        // Reports the record count under the public image path.
        compMe.getInstance().updatePhotoCount("images/public/", thumbs.length());
    }

    private void addThumbnailView(JSONObject json) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        tThumbnail thumbView = (tThumbnail)inflater.inflate(R.layout.template_thumbnail, thumbContainer, false );

        // index 0 holds the add button, thumbnails go right after it
        thumbContainer.addView(thumbView, 1);
        thumbView.bind(json, "images/public/");
        thumbView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tThumbnail thumbView = (tThumbnail)v;

                LayoutInflater inflater = LayoutInflater.from(getContext());
                // A gallery popup is inflated with no parent for each tap and shown with the
                // thumbnail's user and image names.
                popGalleryPub pub = (popGalleryPub)inflater.inflate(R.layout.pop_gallery_public, null);

                pub.show(thumbView.getUserName(), thumbView.getImageName());
            }
        });
    }

    public void loadThumbs(String jsonString) {
        // Clears every thumbnail but keeps the add button at index 0.
        while(thumbContainer.getChildCount() > 1) {
            thumbContainer.removeView(thumbContainer.getChildAt(1));
        }

        try {
            // If the string does not parse, the views stay cleared, the old array is kept and
            // nothing is saved.
            thumbs = new JSONArray(jsonString);


            for(int i = 0; i < thumbs.length(); i++ ) {
                JSONObject json = thumbs.getJSONObject(i);
                addThumbnailView(json);
            }

            saveThumbs();
        } catch(JSONException ex) {

        }
    }

    /**
     * The new record goes last in the array but appears first after the add button.
     */
    public void addThumb(JSONObject json) {
        addThumbnailView(json);
        thumbs.put(json);
        saveThumbs();
    }

    public void removeThumb(String imageID) {
        try {
            for(int i = 0; i < thumbs.length(); i++) {
                JSONObject json = thumbs.getJSONObject(i);

                // Records are matched on their "fID" field, while views are matched below through
                // getImageID.
                if(Objects.equals(imageID, json.getString("fID"))) {
                    thumbs.remove(i);
                }
            }
        } catch(JSONException ex) {

        }

        for(int i = 0; i < thumbContainer.getChildCount(); i++) {
            View child = thumbContainer.getChildAt(i);

            if(child instanceof tThumbnail) {
                tThumbnail thumbnail = (tThumbnail)child;

                if(Objects.equals(imageID, thumbnail.getImageID())) {
                    thumbContainer.removeView(thumbnail);
                }

            }
        }

        // Saves and reports the count whether or not any record matched.
        saveThumbs();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        thumbContainer = (ViewGroup)getChildAt(0);

        View createThumb = thumbContainer.getChildAt(0);
        createThumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the add button asks compMe for photo permissions, passing the request
                // code that tells this strip apart from the private one.
                compMe.getInstance().requestPhotoPermissions(10002);
            }
        });
    }
}
