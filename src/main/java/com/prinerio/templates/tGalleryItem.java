/*
 * Shows one gallery photo with its caption, owner, like toggle and like and comment counts, and
 * wires each part to a popup or a request. bind stores the GalleryItemData and the listeners read
 * it at click time. The like toggle changes item.likes in place through updateLikes, records the
 * id in StringListStore and enqueues a request. The counts given to the likers and comments popups
 * come from the text now on screen, and the liked state is read back from which drawable the thumb
 * shows.
 */
package com.prinerio.templates;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.Popups.popGalleryComments;
import com.prinerio.Popups.popGalleryLikers;
import com.prinerio.Popups.popPhotoZoom;
import com.prinerio.model.GalleryItemData;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.StringListStore;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.SnackbarHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class tGalleryItem extends LinearLayout {

    private GalleryItemData item;
    private LayoutInflater inflater;
    private ImageView thumbView;
    private TextView likesView;
    private TextView commentsView;
    private Drawable unlikedIcon;
    private Drawable likedIcon;
    /**
     * Time of the last accepted like or unlike tap on this view, used for a 10-second cooldown.
     */
    private Date lastLikeTime;

    /**
     * Lets inner listeners reach the view without writing tGalleryItem.this.
     */
    private tGalleryItem self = this;

	public tGalleryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds or subtracts one and writes the result to both the label and the item, so a later bind
     * with the same item shows the new number: a count of 5 becomes 6 on a like.
     */
    private void updateLikes(boolean isPlus) {
        int likes = item.likes;
        if (isPlus) {
            likes++;
        }
        else {
            likes--;
        }

        likesView.setText("" + likes);
        item.likes = likes;
    }

    public void bind(GalleryItemData in) {
        this.item = in;

        // Fresh drawables are made on each bind. The toggle compares the thumb's drawable to these
        // by reference, since Drawable keeps Object equality, so thumbView must always be set to
        // one of these exact instances.
        unlikedIcon = getContext().getDrawable(R.drawable.ic_thumb_up_black);
        likedIcon = getContext().getDrawable(R.drawable.ic_thumb_up_red);
        inflater = LayoutInflater.from(getContext());

        // photo
        ImageView mainPhoto = findViewById(R.id.photo);
        // Loads the image from images/public/ plus photoPath in the background. A tap opens the
        // zoom popup with whatever drawable the view holds at that moment.
        FileStorage.loadImageAsync(mainPhoto, "images/public/", item.photoPath);
        mainPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imgView = (ImageView)v;
                final popPhotoZoom popPhotoZoom = (popPhotoZoom)inflater.inflate(R.layout.pop_photo_zoom, null);
                popPhotoZoom.showImage(imgView.getDrawable());
            }
        });

        // description
        TextView description = findViewById(R.id.desc);
        if (TextUtils.isEmpty(in.description)) {
            description.setVisibility(View.GONE);
        }
        else {
            description.setVisibility(View.VISIBLE);
            description.setText(in.description);
        }

        // user name
        TextView username = findViewById(R.id.username);
        username.setText(AppUtils.capitalize(in.username));
        username.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UserUtils.openProfile(tGalleryItem.this.getContext(), item.username);
            }
        });

        // like button
        thumbView = findViewById(R.id.thumb);
        // The initial icon comes from the locally stored set of liked ids, keyed by the id as a
        // decimal string.
        if (StringListStore.isLikedPhotoId("" + in.photoId)) {
            thumbView.setImageDrawable(likedIcon);
        }
        else {
            thumbView.setImageDrawable(unlikedIcon);
        }
        thumbView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap less than 10 000 ms after the last accepted one only shows an alert and
                // does not move the timestamp. Taps at 0 s and 4 s give an alert, and one at 12 s
                // goes through.
                if (lastLikeTime != null && (new Date().getTime() - lastLikeTime.getTime() < 10 * 1000)) {
                    SnackbarHelper.showAlert(self, "Please wait for awhile before trying to like/unlike this photo again.");
                    return;
                }
                // The timestamp is taken before the state check, so the cooldown starts even if
                // the thumb holds neither icon.
                lastLikeTime = new Date();

                Drawable img = thumbView.getDrawable();
                if (Objects.equals(img, unlikedIcon)) {
                    thumbView.setImageDrawable(likedIcon);
                    // updateLikes uses likesView, which bind assigns further down; this works
                    // because taps arrive only after bind has returned.
                    updateLikes(true);

                    // add photo id to the list of like tracking
                    StringListStore.addLikedPhotoId("" + item.photoId);

                    // enqueue request
                    Map<String, String> params = new HashMap<>();
                    params.put("id", "" + item.photoId);
                    NetworkErrors.enqueueRequest(params, "apiin/bb");
                } else if (Objects.equals(img, likedIcon)) {
                    thumbView.setImageDrawable(unlikedIcon);
                    updateLikes(false);

                    // delete photo id from the list of like tracking
                    StringListStore.removeLikedPhotoId("" + item.photoId);

                    // enqueue request
                    Map<String, String> params = new HashMap<>();
                    params.put("id", "" + item.photoId);
                    NetworkErrors.enqueueRequest(params, "apiin/bc");
                }
            }
        });

        // likes
        likesView = findViewById(R.id.likes);
        likesView.setText("" + in.likes);
        likesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final popGalleryLikers popup = (popGalleryLikers)LayoutInflater.from(getContext()).inflate(R.layout.pop_gallery_likers, null);
                popup.show("" + item.photoId, likesView.getText().toString());
            }
        });


        // comments
        commentsView = findViewById(R.id.comments);
        commentsView.setText("" + in.comments);
        commentsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final popGalleryComments popup = (popGalleryComments)LayoutInflater.from(self.getContext()).inflate(R.layout.pop_gallery_comments, null);
                popup.show("" + item.photoId, commentsView. getText().toString());
            }
        });


        // comment icon button
        ImageView commentsIcon = findViewById(R.id.comments_icon);
        commentsIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final popGalleryComments popup = (popGalleryComments)LayoutInflater.from(self.getContext()).inflate(R.layout.pop_gallery_comments, null);
                popup.show("" + item.photoId, commentsView. getText().toString());
            }
        });
    }

    public int getPhotoID() {
        return item.photoId;
    }
}
