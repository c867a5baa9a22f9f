/*
 * Shows the user's own private photos full screen inside a popup, with a scrollable row of
 * thumbnails for picking one and a delete action in the header. show() opens the popup, builds a
 * thumbnail for each entry of the stored private-photo JSON and selects the requested image. Taps,
 * flings and deletions then share one selection state (selectedIndex, targetIndex,
 * targetThumbnail), which slideTo, setView and removeSelected reset and fill before
 * startTransition and showCurrentPhoto animate the large photo view. The code marks a thumbnail
 * with setBackground(true) and later finds the current one again through isSelected(). show must
 * run before any gesture or deletion, since these use the views it looks up.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.prinerio.R;
import com.prinerio.components.compMe;
import com.prinerio.network.CookieRequest;
import com.prinerio.templates.tThumbnail;
import com.prinerio.util.FileStorage;
import com.prinerio.util.NetworkErrors;
import com.prinerio.widgets.AlertHelper;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exImageRotator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class popGalleryPvt extends LinearLayout{
        private String userName;
        private PopupWindow popup;
        private PhotoView photoView;
        private LinearLayout thumbBox;

        private exHeader header;
        private exImageRotator deleteButton;
        /**
         * selectedIndex is the position that was selected before the current action and
         * targetIndex the position being moved to; both are -1 when there is none, and
         * startTransition compares them to pick the slide direction.
         */
        private int selectedIndex, targetIndex;
        /**
         * The thumbnail whose image showCurrentPhoto puts into the photo view; null means no photo
         * is shown after a transition.
         */
        private tThumbnail targetThumbnail;
        private JSONArray photos;

        /**
         * These literals are the only values slideTo's switch handles, and any other string leaves
         * the selection unchanged; being final and set from literals, they count as constants and
         * can serve as case labels.
         */
        private final String directionLeft = "left";
        private final String directionRight = "right";

        /**
         * Starts as this popup view; it is the parent passed to showAtLocation, the root searched
         * for the scroller and the view network errors are shown against.
         */
        private View anchor = this;

        public popGalleryPvt(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        // How to scroll horizontal scrollview to a particular child view explicitly - (Android)
        private void scrollToView(View view) {
                // Uses the thumbnail's x offset inside its parent row as the scroll position,
                // which brings the chosen thumbnail to the left edge of the strip; y stays 0
                // because the strip only scrolls sideways.
                HorizontalScrollView scroller = (HorizontalScrollView) anchor.findViewById(R.id.scroller);
                scroller.scrollTo((int) view.getX(), 0);
        }

        // This is called when user swiping to select next/prior item
        private void slideTo(String direction) {
                tThumbnail selectedView = null;
                selectedIndex = -1;
                targetIndex = -1;
                targetThumbnail = null;

                // Finds the thumbnail currently marked as selected; if none is, selectedView stays
                // null and the swipe does nothing.
                for (int i = 0; i < thumbBox.getChildCount(); i++) {
                        tThumbnail child = (tThumbnail) thumbBox.getChildAt(i);
                        if (child.isSelected()) {
                                selectedIndex = i;
                                selectedView = child;
                        }
                }

                if (selectedView != null) {
                        // Example with five thumbnails and index 2 selected: left targets 1 and
                        // right targets 3; at index 0 left gives -1 and at index 4 right gives 5,
                        // both out of range, so selection and photo stay as they are.
                        switch (direction) {
                                case directionLeft:
                                        targetIndex = selectedIndex - 1;
                                        if (targetIndex >= 0) {
                                                // The old highlight is cleared before the new one is
                                                // set, so the next swipe finds only the new
                                                // thumbnail as selected.
                                                selectedView.setBackground(false);
                                                targetThumbnail = (tThumbnail) thumbBox.getChildAt(targetIndex);
                                                targetThumbnail.setBackground(true);
                                                scrollToView(targetThumbnail);
                                                startTransition();
                                        }

                                        break;
                                case directionRight:
                                        targetIndex = selectedIndex + 1;
                                        if (targetIndex < thumbBox.getChildCount()) {
                                                selectedView.setBackground(false);
                                                targetThumbnail = (tThumbnail) thumbBox.getChildAt(targetIndex);
                                                targetThumbnail.setBackground(true);
                                                scrollToView(targetThumbnail);
                                                startTransition();
                                        }

                                        break;
                        }
                }
        }

        /**
         * When a photo was selected, an exit animation plays on the photo view and the target
         * photo is loaded only when it ends, so the old image leaves before the new one appears;
         * with no prior selection (selectedIndex -1, as on first show) the target is shown at
         * once. Moving to a lower index, such as 3 to 2, uses right_out_now, a higher index
         * left_out_now.
         */
        private void startTransition() {
                if (selectedIndex >= 0) {
                        Animation slide;
                        if (selectedIndex > targetIndex)
                        {
                                slide = AnimationUtils.loadAnimation(getContext(), R.anim.right_out_now);
                        } else
                        {
                                slide = AnimationUtils.loadAnimation(getContext(), R.anim.left_out_now);
                        }
                        slide.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                        // targetIndex is read when the animation ends, not when it
                                        // starts, so a later action that resets it to -1 in the
                                        // meantime keeps this photo from being shown.
                                        if (targetIndex >= 0)
                                                showCurrentPhoto();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                        });
                        slide.startNow();
                        photoView.startAnimation(slide);
                }
                else
                {
                        if (targetIndex >= 0)
                                showCurrentPhoto();
                }
        }

        /**
         * Removes the photo id from the privateThumbs collection held by the compMe singleton,
         * apart from this popup's own thumbnail row.
         */
        private void removeProfileThumb(String id)
        {
                compMe.getInstance().privateThumbs.removeThumb(id);
        }

        private void showCurrentPhoto()
        {
                // A thumbnail without a drawable has its image loaded by FileStorage into the
                // photo view asynchronously, with no enter animation; otherwise the thumbnail's
                // drawable is reused and slides in on the side matching the exit, e.g. left_in_now
                // after moving from index 3 to 2.
                if (targetThumbnail != null) {
                        if (targetThumbnail.getImageDrawable() == null) {
                                FileStorage.loadImageAsync(photoView, targetThumbnail.getPath(), targetThumbnail.getImageName());
                        } else {
                                photoView.setImageDrawable(targetThumbnail.getImageDrawable());
                                // Start 'enter' animation

                                Animation slide;
                                if (selectedIndex > targetIndex)
                                {
                                        slide = AnimationUtils.loadAnimation(getContext(), R.anim.left_in_now);
                                } else
                                {
                                        slide = AnimationUtils.loadAnimation(getContext(), R.anim.right_in_now);
                                }
                                photoView.startAnimation(slide);
                        }
                }
        }

        /**
         * Removes the selected thumbnail first, then queues an apiin/cp request with its id and
         * drops it from compMe's list right after queuing, before any reply arrives. A success
         * body is ignored and a failure only shows an error, so the photo is gone from the popup
         * either way; an empty id, when nothing was selected, sends nothing.
         */
        private void deletePhoto() {
                String photoId = removeSelected();
                if (!TextUtils.isEmpty(photoId)) {
                        RequestQueue queue = Volley.newRequestQueue(getContext());
                        Map<String, String> params = new HashMap<>();
                        params.put("id", String.valueOf(photoId));
                        CookieRequest request = new CookieRequest("apiin/cp", params,
                                new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                        }
                                }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                        NetworkErrors.showNetworkError(anchor, error);
                                }
                        });
                        queue.add(request);
                        removeProfileThumb(photoId);
                }
        }

        /**
         * Tap handler for thumbnails; tapping the one already selected is ignored, so its photo
         * does not animate again.
         */
        private void setView(View view) {
                if (view instanceof tThumbnail)
                {
                        tThumbnail thumbnail = (tThumbnail)view;
                        if (!thumbnail.isSelected())
                                setView(thumbnail.getImageName());
                }
        }
        /**
         * Selects the thumbnail whose image name equals imageName and clears every other
         * highlight, while recording where the previous selection was so startTransition can
         * animate between them. If no name matches, targetIndex stays -1 and no photo is loaded,
         * though the exit animation still plays when something had been selected.
         */
        private void setView(String imageName) {
                selectedIndex = -1;
                targetIndex = -1;
                targetThumbnail = null;

                for (int i = 0; i < thumbBox.getChildCount(); i++) {
                        tThumbnail child = (tThumbnail) thumbBox.getChildAt(i);
                        // isSelected is read before this child's highlight is changed later in the
                        // same pass, so selectedIndex still reflects the previous choice.
                        if (child.isSelected())
                                selectedIndex = i;

                        // Check for same photo mapping
                        if (Objects.equals(child.getImageName(), imageName)) {
                                targetIndex = i;
                                targetThumbnail = child;
                                child.setBackground(true);
                        }
                        else {
                                child.setBackground(false);
                        }
                }

                startTransition();
        }

        // This method is normally called once user pressed delete button on popup
        // When user want to view next photo after current photo is deleted
        // We attempt to select current deleted position -1, in case any prior photo exists
        public String removeSelected()
        {
                String photoId = "";

                selectedIndex = -1;
                targetIndex = -1;
                targetThumbnail = null;

                // The selected thumbnail is removed and the large photo cleared; its image id is
                // returned, or "" when nothing was selected.
                for (int i = 0; i < thumbBox.getChildCount(); i++) {
                        tThumbnail child = (tThumbnail) thumbBox.getChildAt(i);
                        if (child.isSelected()){
                                selectedIndex = i;
                                photoId = child.getImageID();
                                thumbBox.removeView(child);
                                photoView.setImageDrawable(null);
                        }
                }

                // Example: deleting index 3 of five selects the thumbnail now at index 2, which
                // the removal did not shift; deleting index 0 gives -1, so nothing is selected and
                // the photo view stays empty. With no selection at all, selectedIndex is -1 and
                // the target -2, also skipped.
                targetIndex = selectedIndex - 1;
                if (targetIndex >= 0) {
                        targetThumbnail = (tThumbnail) thumbBox.getChildAt(targetIndex);
                        targetThumbnail.setBackground(true);
                        showCurrentPhoto();
                }
                return photoId;
        }

        /**
         * Opens the popup full screen and focusable, looks up the views, then builds the thumbnail
         * row from FileStorage.readOwnPrivatePhotos(). When that JSON is empty the row stays empty
         * and neither the fling nor the delete handler is attached; when it fails to parse,
         * thumbnails built so far remain but selectedImage is not selected.
         */
        public void show(String userName, String selectedImage) {
                this.userName = userName;

                popup = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);

                // Map GUI controls
                anchor = this;

                photoView = (PhotoView) findViewById(R.id.photo);
                thumbBox = (LinearLayout) findViewById(R.id.box);
                header = (exHeader)getChildAt(0);
                header.getLeftDrawable().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });

                // Populate thumbnails
                String json = FileStorage.readOwnPrivatePhotos();
                if (!TextUtils.isEmpty(json)) {
                        try {
                                photos = new JSONArray(json);
                                if (photos.length() > 0) {

                                        for (int i = 0; i < photos.length(); i++) {
                                                JSONObject photo = photos.getJSONObject(i);

                                                // Render thumbnail and associate click listener
                                                tThumbnail thumbnail = (tThumbnail) LayoutInflater.from(getContext()).inflate(R.layout.template_thumbnail, thumbBox, false);
                                                // Each thumbnail is inserted at position 0, so the
                                                // row runs in reverse of the JSON: entries a, b, c
                                                // appear as c, b, a, and swiping toward the right
                                                // moves to earlier JSON entries.
                                                thumbBox.addView(thumbnail, 0);

                                                thumbnail.bind(photo, "images/private/");
                                                thumbnail.setOnClickListener(new OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                                setView(view);
                                                        }
                                                });
                                        }
                                }

                                // Runs with no prior selection, so startTransition shows the
                                // requested photo at once without an exit animation.
                                setView(selectedImage);

                        } catch (JSONException ex) {
                        }

                        photoView.setOnSingleFlingListener(new OnSingleFlingListener() {
                                @Override
                                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                        // A fling that ends left of where it started, the finger
                                        // moving left, advances to the thumbnail on the right; any
                                        // other fling, including a purely vertical one, goes left.
                                        if (e1.getX() > e2.getX())
                                                slideTo(directionRight);
                                        else
                                                slideTo(directionLeft);
                                        return false;
                                }
                        });

                        deleteButton = header.setRightDrawable(R.drawable.ic_clear_white_24dp);
                        // deletePhoto is called only from the Yes callback of the confirmation
                        // alert.
                        deleteButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertHelper.showAlert(getContext(), R.drawable.ic_warning_red, "Deletion Confirmation", getContext().getString(R.string.confirm_photo_deletion), false);
                                AlertHelper.setNoButtonText("No");
                                AlertHelper.setYesButton("Yes", new AlertHelper.ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        deletePhoto();
                                    }
                                });
                            }
                        });
                }
        }


}
