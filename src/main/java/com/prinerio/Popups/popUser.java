/*
 * Shows another user's profile in a full-screen popup: show(name) must run first, because it sets
 * the user name, the loader container, the photo rows and the heart icons that every other method
 * uses. loadData reads three cached pieces in turn (profile JSON, public photo list, private photo
 * count) and requests any piece that is empty from the server with a CookieRequest. Cached text
 * and server responses go through the same three bind methods, which fill the views and, for
 * server data, write it back to FileStorage for next time. bindProfile stores age, gender,
 * location and icon flag in fields, and the like button copies these into the UserCache record.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.R;
import com.prinerio.network.CookieRequest;
import com.prinerio.templates.tThumbnail;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.util.LocationOptions;
import com.prinerio.util.LoaderUtils;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.UserCache;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.AlertHelper;
import com.prinerio.widgets.SnackbarHelper;
import com.prinerio.widgets.exTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A layout-inflated view that acts as its own popup content; callers inflate it and call show with
 * a user name.
 */
public class popUser extends CoordinatorLayout
{
    /**
     * The view handed to PopupWindow as content, searched for child views and passed to
     * NetworkErrors as the anchor for error messages.
     */
    private popUser self;
    private ViewGroup container;
    private PopupWindow popupWindow;
    /**
     * Both heart drawables are created once in show; updateLikeButton always assigns one of these
     * two instances, so the like handler can tell the shown state by comparing drawables.
     */
    private Drawable likedIcon;
    private Drawable unlikedIcon;
    private String userName;
    /**
     * These profile values stay null (hasIcon false) until bindProfile runs, yet the like handler
     * reads them to build the UserCache record.
     */
    private String age;
    private String gender;
    private String country;
    private String state;
    private String city;
    private LinearLayout publicBox;
    private LinearLayout privateBox;
    private ExecutorService executor;
    private boolean hasIcon;
    
    public popUser(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.self = this;
        // A single worker runs the file reads in loadData in submission order; loadData then
        // shuts it down.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The value TextView is the row's second child (index 1); a row with fewer than two children
     * makes getChildAt return null, so nothing is set.
     */
    private void setRowText(LinearLayout row, String value)
    {
        TextView field = (TextView) row.getChildAt(1);
        if(field != null)
            field.setText(value); 
    }

    /**
     * Hides the loader, then fills every profile field from the JSON. A missing key throws
     * JSONException at that step, so later fields keep their old text and the heart is not
     * refreshed.
     */
    private void bindProfile(JSONObject data)
    {
        LoaderUtils.hideLoader(container);
        try
        {            
            ImageView google = (ImageView)self.findViewById(R.id.google);
            // The "FbVerified" flag picks the green or the black verified icon.
            if(data.getBoolean("FbVerified"))
                google.setImageDrawable(getResources().getDrawable(R.drawable.ic_verified_user_green_24dp,null));
            else
                google.setImageDrawable(getResources().getDrawable(R.drawable.ic_verified_user_black_24dp,null));
            
            // Gender and the icon flag are stored before setGenderIcon because it takes them
            // together with userName; the like handler reads them later.
            this.gender = data.getString("Gender");
            this.hasIcon = data.getBoolean("Icon");
            UserUtils.setGenderIcon((ImageView)self.findViewById(R.id.user_icon),this.hasIcon,this.userName,this.gender);

            exTextView age = (exTextView)self.findViewById(R.id.user_age);
            this.age = data.getString("Age");
            age.setText(this.age);
            
            exTextView type = (exTextView)self.findViewById(R.id.user_type);
            // Coded fields hold an index string that getOptionByIndex turns into a label from the
            // matching option list.
            type.setText(LocationOptions.getOptionByIndex(data.getString("SType"), LocationOptions.getTypes()));

            exTextView gender = (exTextView)self.findViewById(R.id.user_gender);
            gender.setText(LocationOptions.getOptionByIndex(this.gender, LocationOptions.getGenders()));

            exTextView sexuality = (exTextView)self.findViewById(R.id.user_sexuality);
            sexuality.setText(LocationOptions.getOptionByIndex(data.getString("Sexuality"), LocationOptions.getSexualities()));            

            exTextView smoke = (exTextView)self.findViewById(R.id.user_smoke);
            smoke.setText(LocationOptions.getOptionByIndex(data.getString("Smoke"), LocationOptions.getSmokes()));

            exTextView drink = (exTextView)self.findViewById(R.id.user_drink);
            drink.setText(LocationOptions.getOptionByIndex(data.getString("Drink"), LocationOptions.getDrinks()));

            TextView drug = (TextView)self.findViewById(R.id.user_drug);
            drug.setText(LocationOptions.getOptionByIndex(data.getString("Drug"), LocationOptions.getDrugs()));

            exTextView country = (exTextView)self.findViewById(R.id.user_country);
            // The raw location codes are kept in fields for UserCache; only the displayed text
            // goes through the name lookups.
            this.country = data.getString("Country");            
            country.setText(LocationOptions.getCountryName(this.country));

            exTextView state = (exTextView)self.findViewById(R.id.user_state);
            this.state = data.getString("State");            
            state.setText(LocationOptions.getStateName(this.state));
            
            exTextView city = (exTextView)self.findViewById(R.id.user_city);
            this.city = data.getString("City");
            city.setText(LocationOptions.getCityName(this.city));

            LinearLayout appearance = (LinearLayout)self.findViewById(R.id.user_appearance);
            // Free-text rows take the server string unchanged.
            setRowText(appearance, data.getString("Appearance"));

            LinearLayout personality = (LinearLayout)self.findViewById(R.id.user_personality);
            setRowText(personality, data.getString("Personality"));

            LinearLayout education = (LinearLayout)self.findViewById(R.id.user_education);
            setRowText(education, data.getString("Education"));

            LinearLayout work = (LinearLayout)self.findViewById(R.id.user_work);
            setRowText(work, data.getString("Work"));

            LinearLayout interest = (LinearLayout)self.findViewById(R.id.user_interest);
            setRowText(interest, data.getString("Interest"));

            LinearLayout look = (LinearLayout)self.findViewById(R.id.user_look);
            setRowText(look, data.getString("Lookfor"));

            LinearLayout other = (LinearLayout)self.findViewById(R.id.user_other);
            setRowText(other, data.getString("Other"));    

            // The heart is set last, from UserCache, once the profile has been bound.
            updateLikeButton();
        }
        catch(JSONException e){}
    }

    /**
     * Expects a JSON array with one object per public photo. After a successful parse the row is
     * cleared, so a reload does not duplicate thumbnails. One thumbnail is inflated per element,
     * then the count is shown, for example "(4)" for four elements, and the text is cached. If the
     * text does not parse, the count shows "(0)" and nothing is written.
     */
    private void showPublicPhotos(String remote_data)
    {
        TextView count = (TextView)self.findViewById(R.id.public_photo_count);
        try
        {
            JSONArray photos = new JSONArray(remote_data);
            publicBox.removeAllViews();
            for(int i = 0; i < photos.length(); i++)
            {
                JSONObject photo = photos.getJSONObject(i);
                tThumbnail public_photo = (tThumbnail) LayoutInflater.from(getContext()).inflate(R.layout.template_thumbnail, publicBox, false);                
                // Each thumbnail binds its photo object with the public image folder.
                public_photo.bind(photo, "images/public/");
                publicBox.addView(public_photo);
                public_photo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The clicked view is the thumbnail itself, so its image name opens the
                        // public gallery popup at that photo for this user.
                        tThumbnail item = (tThumbnail)v;
                        popGalleryPub popup = (popGalleryPub) LayoutInflater.from(getContext()).inflate(R.layout.pop_gallery_public, null);
                        popup.show(userName, item.getImageName());
                    }
                });
            }
            count.setText("(" + photos.length() + ")");
            FileStorage.writePublicFile(remote_data, userName);
        }
        catch(JSONException e){ count.setText("(0)"); }
    }

    /**
     * The data is a plain count, because private photos are never listed. Only integer text is
     * accepted: "3" gives three locked tiles and "(3)". Any other text leaves the row, the count
     * and the cache untouched.
     */
    private void showPrivatePhotos(String data)
    {
        if(AppUtils.isInteger(data))
        {
            privateBox.removeAllViews();
            int cnt = Integer.parseInt(data);
            for(int i = 0; i < cnt; i++)
            {
                View item = LayoutInflater.from(getContext()).inflate(R.layout.template_thumbnail_locked, privateBox, false);
                privateBox.addView(item);
                item.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A tap on a locked tile asks whether to write to the user; "Yes" opens
                        // the new-message popup addressed to them.
                        AlertHelper.showAlert(getContext(), R.drawable.ic_warning_red, "Access Denied", "To view private photos, please Write to this user for access permission.", true);
                        AlertHelper.setNoButtonText("No");
                        AlertHelper.setYesButton("Yes", new AlertHelper.ConfirmCallback()
                        {
                            @Override
                            public void onConfirm()
                            {
                                popNewMsg popup = (popNewMsg) LayoutInflater.from(getContext()).inflate(R.layout.pop_new_msg, null);
                                popup.show(userName,null);
                            }
                        });
                    }                         
                });
            }
            TextView count = (TextView)self.findViewById(R.id.pvt_photo_count);
            count.setText("(" + cnt + ")");
            // The count is cached so the next loadData can skip the request.
            FileStorage.writePrivateFile(data, userName);
        }
    }

    // Uses the cached data where present, otherwise requests it from the server.
    private void loadData()
    {
        try 
        {
            // get() waits until the read finishes, so each read ends before the next one is
            // submitted and the three pieces are handled in order. TextUtils.isEmpty treats both
            // null and "" as no cache.
            String localData = executor.submit(new Callable<String>()
            {
                public String call()
                {
                    return FileStorage.readText(userName);
                }
            }).get();
            if(TextUtils.isEmpty(localData))
                fetchProfile();
            else
            {
                try
                {
                    // Cached text that is not a JSON object falls back to the network request.
                    JSONObject profile = new JSONObject(localData);
                    bindProfile(profile);
                }
                catch(JSONException e)
                {
                    fetchProfile();
                }
            }

            String localPublicData = executor.submit(new Callable<String>()
            {
                public String call()
                {
                    return FileStorage.readPublicFile(userName);
                }
            }).get();
            // Public photos follow the same rule: non-empty cached text is shown, otherwise it is
            // fetched.
            if(!TextUtils.isEmpty(localPublicData))
                showPublicPhotos(localPublicData);
            else
                fetchPublicPhotos();

            String localPrivateData = executor.submit(new Callable<String>()
            {
                public String call()
                {
                    return FileStorage.readPrivateFile(userName);
                }
            }).get();
            // Any non-empty cached text counts as a hit here, even though showPrivatePhotos
            // ignores text that is not an integer.
            if(!TextUtils.isEmpty(localPrivateData))
                showPrivatePhotos(localPrivateData);
            else
                fetchPrivatePhotos();
        } 
        catch(InterruptedException e){}
        catch(ExecutionException e){}
        // The catch blocks fall through to this line, so the executor is shut down whether or not
        // the reads completed.
        executor.shutdown();
    }    

    /**
     * Posts the user name as "_username" to "apiin/bf" on a new request queue. Both the success
     * and the error path hide the loader.
     */
    private void fetchProfile()
    {             
        Map<String,String> data = new HashMap<String,String>();
        data.put("_username", this.userName);
        Volley.newRequestQueue(getContext()).add(new CookieRequest("apiin/bf", data, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String remote_data)
            {
                LoaderUtils.hideLoader(container);
                try
                {
                    // A response that is not a JSON object is taken to mean the profile is gone,
                    // and a snackbar says so.
                    JSONObject profile = new JSONObject(remote_data);
                    bindProfile(profile);
                    // The raw response is cached only after it parses as an object, whether or not
                    // bindProfile found every key.
                    FileStorage.writeTextAsync(userName, remote_data);
                }
                catch(JSONException e)
                {
                    SnackbarHelper.showAlert(container, "The profile of " + AppUtils.capitalize(userName) + " does not exist any more.");
                }
            }
        }, 
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                LoaderUtils.hideLoader(container);
                NetworkErrors.showNetworkError(self, error);
            }
        }));
    }

    /**
     * Unlike the profile request, this request sends the user name under "name". Caching happens
     * inside showPublicPhotos.
     */
    private void fetchPublicPhotos()
    {
        Map<String,String> data = new HashMap<String,String>();
        data.put("name",this.userName);
        Volley.newRequestQueue(getContext()).add(new CookieRequest("apiin/co", data, new Response.Listener<String>()
         {
            @Override
            public void onResponse(String remote_data)
            {
                showPublicPhotos(remote_data);
            }
        }, 
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                NetworkErrors.showNetworkError(self, error);
            }
        }));
    }
    
    /**
     * The response is the private photo count, which showPrivatePhotos checks and caches.
     */
    private void fetchPrivatePhotos()
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put("name", this.userName);
        Volley.newRequestQueue(getContext()).add(new CookieRequest("apiin/cr", data, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String remote_data)
            {
                showPrivatePhotos(remote_data);
            }
        },
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                NetworkErrors.showNetworkError(self, error);
            }
        }));
    }
    
    /**
     * The liked state comes from UserCache, not from the button, so the heart always reflects the
     * stored record.
     */
    private void updateLikeButton()
    {
        boolean liked = UserCache.isLikedUser(this.userName);
        ImageView likeButton = (ImageView)findViewById(R.id.btn_like);
        if(liked)
            likeButton.setImageDrawable(this.likedIcon);
        else
            likeButton.setImageDrawable(this.unlikedIcon);
    }

    /**
     * The popup is shown before views are looked up; findViewById searches this view's own
     * children either way. With an empty name, only the back button is wired, the loader stays
     * visible and nothing loads.
     */
    public void show(String name)
    {
        this.userName = name;
        // A full-screen, focusable window, so the popup takes input until it is dismissed.
        this.popupWindow = new PopupWindow(this.self, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        this.popupWindow.showAtLocation(this.self, Gravity.CENTER, 0, 0);
        this.likedIcon = getContext().getDrawable(R.drawable.ic_heart_red);
        this.unlikedIcon = getContext().getDrawable(R.drawable.ic_heart_black);
        this.container = (ViewGroup)self.findViewById(R.id.box);
        LoaderUtils.showLoader(this.container);

        this.publicBox = (LinearLayout)self.findViewById(R.id.public_box);
        this.privateBox = (LinearLayout)self.findViewById(R.id.private_box);
        
        self.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();
            }
        });
        
        if(!TextUtils.isEmpty(this.userName))
        {
            self.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reload skips the cache and requests all three pieces again; each successful
                    // response overwrites its cached copy.
                    LoaderUtils.showLoader(container);
                    fetchProfile();
                    fetchPublicPhotos();
                    fetchPrivatePhotos();
                }
            });

            self.findViewById(R.id.btn_like).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The current state is read from the displayed icon, and liked is the new
                    // state. Example: a red heart gives shownLiked true, so liked is false,
                    // "apiin/bv" is queued, the user is removed from UserCache, and
                    // updateLikeButton turns the heart black.
                    boolean shownLiked = Objects.equals(((ImageView)v).getDrawable(), likedIcon); 
                    final boolean liked = shownLiked ? false : true;
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("name", userName);
                    if(liked)
                    {
                        // Liking queues "apiin/bu" and stores a local record built from the fields
                        // that bindProfile filled.
                        NetworkErrors.enqueueRequest(params, "apiin/bu");
                        UserCache.addUserRecord(userName, age, gender, country, state, city, hasIcon);				
                    }
                    else
                    {
                        NetworkErrors.enqueueRequest(params, "apiin/bv");
                        UserCache.removeLikedUser(userName);
                    }
                    // The heart is redrawn from UserCache, so it matches the record just added or
                    // removed.
                    updateLikeButton();
                }
            });

            self.findViewById(R.id.btn_message).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popNewMsg popup = (popNewMsg) LayoutInflater.from(getContext()).inflate(R.layout.pop_new_msg, null);
                    popup.show(userName,null);
                }
            });

            self.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popReport popup = (popReport) LayoutInflater.from(getContext()).inflate(R.layout.pop_report, null);
                    popup.showReport(userName, "Type_Report");
                }
            });

            TextView title = (TextView)self.findViewById(R.id.user_name);
            // The title shows the capitalised name as soon as the popup opens, before any data
            // arrives.
            title.setText(AppUtils.capitalize(this.userName));

            loadData();            
        }
    }
    
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }
}
