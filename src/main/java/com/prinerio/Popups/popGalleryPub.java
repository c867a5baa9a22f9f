/*
 * Displays one category of public gallery photos in a full-screen popup with a thumbnail strip, a
 * large photo view and buttons for likes and comments. show reads the stored JSON list for the
 * category, builds one thumbnail per entry and opens the requested image. Every move, whether by
 * tap, fling or deletion, first sets selectedPos, targetPos and targetThumbnail.
 * transitionToTarget then animates the old photo out, and showPhoto displays the target and
 * records it as currentIndex. isApproved and getPhotoID read that index when opening the likers or
 * comments popups.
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
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.AlertHelper;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exImageRotator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show the public gallery images
 *   header
 *     photo
 *     button bar (liker and comments count)
 *   thumbnails box/slider
 */
public class popGalleryPub extends LinearLayout {
    private tThumbnail targetThumbnail;
    private PopupWindow popupWindow;
    private popGalleryPub self = this;
    private PhotoView photoView;
    private LinearLayout thumbnailBox;
    private Button thumbButton;
    private Button commentsButton;
    private exHeader header;
    /**
     * Child index in thumbnailBox of the photo on screen; only showPhoto writes it.
     */
    private int currentIndex;
    /**
     * Parsed copy of the stored list for the category.
     */
    private JSONArray thumbsData;
    /**
     * Index of the thumbnail that was selected before the current move, or -1 when none was.
     */
    private int selectedPos;
    /**
     * Index of the thumbnail being moved to, or -1 if none. showPhoto makes it the currentIndex.
     */
    private int targetPos;
    private TextView descView;
    private exImageRotator deleteButton;
    /**
     * Used as the header title and compared with the current username to decide whether the delete
     * button appears.
     */
    private String category;
    private final String leftDirection = "left";
    private final String rightDirection = "right";

    public popGalleryPub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scrolls the strip so the thumbnail's left edge, taken as its x position within its parent,
     * sits at the scroller's left side.
     */
    private void scrollThumbIntoView(View view){
        HorizontalScrollView scroller = (HorizontalScrollView)self.findViewById(R.id.scroller);
        scroller.scrollTo((int)view.getX(),0);
    }

    /**
     * Finds the selected thumbnail and moves the highlight one step. With 5 thumbnails and index 2
     * selected, left targets 1 and right targets 3. From index 0 going left, or from index 4 going
     * right, it returns with the highlight unchanged. If no thumbnail is selected, nothing
     * happens.
     */
    private void navigate(String direction){
        selectedPos = -1;
        targetPos = -1;
        targetThumbnail = null;
        tThumbnail selectedThumbnail = null;
        for (int i = 0; i < thumbnailBox.getChildCount(); i++){
            tThumbnail child = (tThumbnail) thumbnailBox.getChildAt(i);
            // If several children report selected, the last one found wins.
            if (child.isSelected()){
                selectedPos = i;
                selectedThumbnail = child;
            }
        }

        if (selectedThumbnail == null)
            return;

        switch (direction){
            case leftDirection:
                targetPos = selectedPos - 1;
                if (targetPos < 0)
                    return;

                selectedThumbnail.setBackground(false);
                targetThumbnail = (tThumbnail) thumbnailBox.getChildAt(targetPos);
                targetThumbnail.setBackground(true);

                scrollThumbIntoView(targetThumbnail);
                transitionToTarget();
                break;

            case rightDirection:
                targetPos = selectedPos + 1;
                if (targetPos >= thumbnailBox.getChildCount())
                    return;

                selectedThumbnail.setBackground(false);
                targetThumbnail = (tThumbnail) thumbnailBox.getChildAt(targetPos);
                targetThumbnail.setBackground(true);

                scrollThumbIntoView(targetThumbnail);
                transitionToTarget();
                break;
        }
    }

    /**
     * Fills the likes and comments buttons from lCo and cCo and the caption from fDe, hiding the
     * caption view when the text is empty. A missing key stops the method there, so fields set
     * earlier keep their new values and later ones keep the old.
     */
    private void showDetails(JSONObject jsonObject){
        try{
            thumbButton.setText(jsonObject.getString("lCo"));
            commentsButton.setText(jsonObject.getString("cCo"));
            String desc = jsonObject.getString("fDe");
            if (TextUtils.isEmpty(desc))
                descView.setVisibility(View.GONE);
            else
                descView.setVisibility(View.VISIBLE);
            descView.setText(desc);
        }
        catch (JSONException ex){}
    }

    /**
     * With no earlier selection, the target is shown at once without an out-animation. Otherwise
     * the photo slides out toward the side that matches the move, and showPhoto runs when the
     * animation ends.
     */
    private void transitionToTarget() {
        if (selectedPos < 0){
            if (targetPos >= 0)
                showPhoto();
            return;
        }

        Animation animOut;
        // Moving to a lower index, such as from 3 to 2, plays right_out; moving to a higher index
        // plays left_out.
        if (selectedPos > targetPos)
            animOut = AnimationUtils.loadAnimation(getContext(), R.anim.right_out_now);
        else
            animOut = AnimationUtils.loadAnimation(getContext(), R.anim.left_out_now);

        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fields are read when the animation ends, so the target that is current at
                // that moment is the one shown.
                if (targetPos >= 0)
                    showPhoto();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        photoView.startAnimation(animOut);
    }

    /**
     * Does nothing when no photo id is found. Unapproved photos get the pending alert; otherwise
     * the likers popup is inflated and shown with the photo id and the likes count from the button
     * text.
     */
    private void openLikers(String likersCount){
        String photoID = getPhotoID();
        if (!TextUtils.isEmpty(photoID)){
            if (!isApproved()){
                SnackbarHelper.showAlert(self, "This photo is pending. You cannot engage in any activity untill it gets reviewed and approved.");
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());
            popGalleryLikers likers = (popGalleryLikers) inflater.inflate(R.layout.pop_gallery_likers, null);
            likers.show(photoID+"", thumbButton.getText().toString());
        }
    }

    /**
     * A thumbnail with no drawable yet is loaded from storage. That path plays no in-animation.
     * Both paths update the counts and description.
     */
    private void showPhoto(){
        if (targetThumbnail == null)
            return;

        // currentIndex follows the target before loading, so later approval and id lookups refer
        // to the photo now displayed.
        currentIndex = targetPos;
        if (targetThumbnail.getImageDrawable() == null)
            FileStorage.loadImageAsync(photoView, targetThumbnail.getPath(), targetThumbnail.getImageName());
        else{
            photoView.setImageDrawable(targetThumbnail.getImageDrawable());

            Animation animIn;
            // Mirrors the out-animation: a move to a lower index slides in with left_in. When
            // selectedPos is -1, the comparison is false and right_in plays.
            if (selectedPos > targetPos)
                animIn = AnimationUtils.loadAnimation(getContext(), R.anim.left_in_now);
            else
                animIn = AnimationUtils.loadAnimation(getContext(), R.anim.right_in_now);

            photoView.startAnimation(animIn);
        }
        showDetails(targetThumbnail.getData());
    }

    /**
     * Runs the same checks as openLikers, then opens the comments popup with the photo id and the
     * count shown on the comments button.
     */
    private void openComments(String commentsCount){
        String photoID = getPhotoID();
        if (!TextUtils.isEmpty(photoID)){
            if (!isApproved()){
                SnackbarHelper.showAlert(self, "This photo is pending. You cannot engage in any activity untill it gets reviewed and approved.");
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            popGalleryComments comments = (popGalleryComments) inflater.inflate(R.layout.pop_gallery_comments, null);
            comments.show(photoID, commentsButton.getText().toString());
        }
    }

    /**
     * The thumbnail leaves the strip first, and the server request follows only if an id came
     * back. The success callback does nothing and an error only shows a message, so the thumbnail
     * stays removed either way. The compMe public thumbs are updated whether or not a request was
     * sent.
     */
    private void deletePhoto(){
        final String id = removeSelectedThumb();
        if (!TextUtils.isEmpty(id)){
            RequestQueue volley = Volley.newRequestQueue(getContext());
            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(id));
            CookieRequest request = new CookieRequest("apiin/cq", params
                    , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // photo is already removed before sending the request.
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkErrors.showNetworkError(self, error);
                }
            });
            volley.add(request);
        }

        compMe.getInstance().publicThumbs.removeThumb(id);
    }

    /**
     * Reads the chk flag of the thumbnail at currentIndex. An index outside the strip, or a
     * missing flag, counts as not approved.
     */
    private boolean isApproved(){
        // Find the view at the current index
        for (int i = 0; i < thumbnailBox.getChildCount(); i++){
            if (currentIndex == i){
                tThumbnail view = (tThumbnail) thumbnailBox.getChildAt(i);
                try{
                    return view.getData().getBoolean("chk");
                } catch(JSONException ex){return false;}
            }
        }
        return false;
    }

    /**
     * Returns the image id at currentIndex, or an empty string when the index lies outside the
     * strip, which both callers treat as no photo.
     */
    private String getPhotoID(){
        // Find the view at the current index
        for (int i = 0; i < thumbnailBox.getChildCount(); i++){
            if (currentIndex == i){
                tThumbnail view = (tThumbnail) thumbnailBox.getChildAt(i);
                return view.getImageID();
            }
        }
        return "";
    }

    private void setView(View thumb){
        // Only switch when an unselected thumbnail is clicked
        if (thumb instanceof tThumbnail){
            tThumbnail child = (tThumbnail) thumb;
            if (!child.isSelected())
                setView(child.getImageName());
        }
    }

    /**
     * Records the previous selection and the thumbnail whose image name matches. isSelected is
     * read before setBackground on each child, so selectedPos holds the selection from before this
     * call. If no name matches, every highlight is cleared and the photo stays as it was.
     */
    private void setView(String thumbImageName){
        // Loop through all thumbnails, set the correct overlay, and display selected image
        selectedPos = -1;
        targetPos = -1;
        targetThumbnail = null;
        for (int i = 0; i< thumbnailBox.getChildCount(); i++){
            tThumbnail child = (tThumbnail) thumbnailBox.getChildAt(i);
            if (child.isSelected())
                selectedPos = i;

            if (Objects.equals(child.getImageName(), thumbImageName)){
                targetPos = i;
                child.setBackground(true);
                targetThumbnail = child;
            }
            else{
                child.setBackground(false);
            }
        }


        if (targetThumbnail != null)
            transitionToTarget();
    }

    /**
     * Removes the selected thumbnail, clears the photo, then selects the thumbnail before it.
     * Removing index 3 highlights and shows index 2; removing index 0 leaves targetPos at -1, so
     * nothing is shown. Returns the removed image id, or an empty string when nothing was
     * selected.
     */
    public String removeSelectedThumb(){
        selectedPos = -1;
        targetPos = -1;
        targetThumbnail = null;
        String thumbID = "";

        for (int i = 0; i < thumbnailBox.getChildCount(); i++){
            tThumbnail child = (tThumbnail) thumbnailBox.getChildAt(i);
            if (child.isSelected()){
                selectedPos = i;
                thumbID = child.getImageID();
                thumbnailBox.removeView(child);
                photoView.setImageDrawable(null);
            }
        }

        // selectedPos still holds the removed index, so showPhoto sees it greater than targetPos
        // and plays left_in.
        targetPos = selectedPos - 1;
        if (targetPos >= 0){
            targetThumbnail = (tThumbnail) thumbnailBox.getChildAt(targetPos);
            targetThumbnail.setBackground(true);
            showPhoto();
        }

        return thumbID;
    }

    /**
     * category selects both the stored file and the title; targetImageName names the thumbnail
     * opened first.
     */
    public void show(String category, String targetImageName) {
        this.category = category;

        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(self, Gravity.CENTER, 0, 0);

        photoView = (PhotoView) findViewById(R.id.photo);
        thumbnailBox = (LinearLayout) findViewById(R.id.box);
        descView = (TextView) findViewById(R.id.desc);
        // The header is expected to be the first child of this layout.
        header = (exHeader) getChildAt(0);
        header.setTitle(AppUtils.capitalize(this.category));
        header.getLeftDrawable().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // populate the data into the thumbnails
        String content = FileStorage.readPublicFile(this.category);
        // When the stored file is empty, none of the setup below runs. A JSONException partway
        // through skips all the remaining steps, including the buttons and the initial photo.
        if (!TextUtils.isEmpty(content))
            try{
                thumbsData = new JSONArray(content);
                if (thumbsData.length() > 0){
                    for (int i = 0; i < thumbsData.length(); i++){
                        JSONObject item = thumbsData.getJSONObject(i);
                        tThumbnail view = (tThumbnail) LayoutInflater.from(getContext()).inflate(R.layout.template_thumbnail, thumbnailBox, false);
                        // Each new thumbnail is inserted at the front, so the strip runs in
                        // reverse file order: entries A, B, C appear as C, B, A.
                        thumbnailBox.addView(view, 0);
                        view.bind(item, "images/public/");
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setView(view);
                            }
                        });
                    }
                }

                // Only the user's own category gets a delete button, and deletion runs only after
                // Yes in the confirmation.
                if (Objects.equals(this.category, UserUtils.currentUsername)){
                    deleteButton = header.setRightDrawable(R.drawable.ic_clear_white_24dp);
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


                // The count buttons are made visible only here, after the list has parsed.
                thumbButton = (Button) self.findViewById(R.id.thumb);
                thumbButton.setVisibility(View.VISIBLE);
                thumbButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button clickedButton = (Button) v;
                        openLikers(clickedButton.getText().toString());
                    }
                });

                commentsButton = (Button) self.findViewById(R.id.comments);
                commentsButton.setVisibility(View.VISIBLE);
                commentsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button clickedButton = (Button) v;
                        openComments(clickedButton.getText().toString());
                    }
                });

                // Flinging is wired only when there are at least two thumbnails. A swipe that ends
                // left of where it started moves to the next index; a swipe to the right moves to
                // the previous one.
                if (thumbnailBox.getChildCount() > 1){
                    photoView.setOnSingleFlingListener(new OnSingleFlingListener() {
                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            if (e1.getX() > e2.getX())
                                navigate(rightDirection);
                            else
                                navigate(leftDirection);

                            return false;
                        }
                    });
                }

                descView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // When no thumbnail is selected yet, transitionToTarget goes straight to showPhoto
                // without an out-animation.
                setView(targetImageName);
            } catch(JSONException ex){}
    }

}
