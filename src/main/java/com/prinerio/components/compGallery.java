/*
 * A scrolling photo gallery that loads its items page by page over Volley. The first release()
 * attaches the adapter, shows the footer loader and calls getMyLikeIDs(). That method makes sure
 * StringListStore holds the liked photo IDs before getPhotos() asks for the first page. Each
 * response is parsed into GalleryItemData entries appended to the shared photos list. Reaching the
 * bottom requests the next page, keyed by the last photo's ID, until a short page removes the
 * bottom listener and shows the end footer.
 */
package com.prinerio.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.adapter.GalleryAdapter;
import com.prinerio.component.ViewComponent;
import com.prinerio.model.GalleryItemData;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.StringListStore;
import com.prinerio.widgets.exListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class compGallery extends exListView implements ViewComponent {

    private String compName = "Gallery";
    private boolean loaded = false;

    /**
     * Shared with the adapter. Items are only ever appended, so the last element is the most
     * recently loaded photo, which serves as the paging cursor.
     */
    private ArrayList<GalleryItemData> photos = new ArrayList<>();

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    /**
     * Alias for this, used inside the anonymous listeners to reach the footer and listener
     * methods.
     */
    private compGallery gallery = this;

    private GalleryAdapter adapter;

    public compGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void addPhotos(JSONArray arr){

        try{
            // A malformed entry throws out of the loop. Items parsed before it are kept and the
            // rest of the page is skipped, while the checks below still use the full array length.
            for (int i=0;i<arr.length();i++){
                JSONObject object = arr.getJSONObject(i);
                GalleryItemData item = new GalleryItemData(
                        object.getInt("fID"),
                        object.getString("fNa"),
                        object.getString("fDe"),
                        object.getString("fCr"),
                        object.getInt("lCo"),
                        object.getInt("cCo")
                );
                // Inserting at photos.size() appends, keeping the list in load order.
                photos.add(photos.size(), item);
            }
        }catch (JSONException ex){

        }

        // An empty page adds nothing, so the adapter is told to refresh only when the array had
        // entries.
        if(arr.length() > 0){
            adapter.notifyDataSetChanged();
        }
        // fewer than a full page: no more photos to load
        if(arr.length() < 10){
            // For example, a page of 7 items ends paging here. A page of exactly 10 keeps the
            // bottom listener, so the next bottom reach requests again, and an empty reply then
            // ends paging.
            gallery.setBottomReachedListener(null);
            gallery.showFooterEnd();
        }
    }

    private void parsePhotos(String response){

        try{
            // A response that is not a JSON array is dropped with no items added, and the bottom
            // listener is left as it was.
            JSONArray arr = new JSONArray(response);
            addPhotos(arr);
        }catch (JSONException ex){

        }
    }

    private void getPhotos(){
        // An empty list means the first page, which is requested without parameters.
        if(photos.size() == 0){
            gallery.showFooterLoader();
            Volley.newRequestQueue(getContext()).add(
                new CookieRequest("apiin/aw", null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                gallery.hideFooterLoader();
                                parsePhotos(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                gallery.hideFooterLoader();
                                NetworkErrors.showNetworkError(gallery, error);
                            }
                        }
                )
            );
        }else {
            // Later pages send the photoId of the last loaded item as the "id" parameter, so each
            // request continues from what is already shown.
            Map<String,String> params = new HashMap<>();
            params.put("id", "" + photos.get(photos.size() - 1).photoId);
            Volley.newRequestQueue(getContext()).add(
                new CookieRequest("apiin/ay", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            gallery.hideFooterLoader();
                            parsePhotos(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            gallery.hideFooterLoader();
                            NetworkErrors.showNetworkError(gallery, error);
                        }
                    }
                )
            );
        }
    }

    private void getMyLikeIDs(){
        // Photos are fetched only once the store is loaded. On error, no photo request is made;
        // the footer loader is hidden and the next release() tries again.
        if(!StringListStore.isLikedPhotoIdsLoaded()){
            Volley.newRequestQueue(getContext()).add(
                new CookieRequest("apiin/ba", null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            StringListStore.loadLikedPhotoIds(response);
                            getPhotos();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            gallery.hideFooterLoader();
                            // Clearing loaded lets the next release() recreate the bottom listener
                            // and adapter and start over.
                            loaded = false;
                            NetworkErrors.showNetworkError(gallery, error);
                        }
                    }
                )
            );

        }
        else{
            getPhotos();
        }
    }

    @Override
    public void release() {
        // Runs once, or again after the like IDs failed to load; other release() calls from tab
        // switches are no-ops.
        if(loaded){
            return;
        }
        loaded = true;

        // Each bottom reach calls getPhotos(), which chooses the first-page or next-page request
        // depending on whether photos is empty.
        gallery.setBottomReachedListener(new BottomReachedListener() {
            @Override
            public void onBottomReached() {
                getPhotos();
            }
        });

        // The adapter wraps this same photos list, so notifyDataSetChanged() in addPhotos() is
        // enough to show new items.
        adapter = new GalleryAdapter(getContext(), photos);
        gallery.setAdapter(adapter);
        gallery.showFooterLoader();
        getMyLikeIDs();
    }

    @Override
    public void setViewVisibility(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public int getViewVisibility() {
        return getVisibility();
    }

    @Override
    public void setViewAnimation(Animation animation) {
        setAnimation(animation);
    }
}
