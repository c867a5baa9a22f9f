package com.prinerio.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.adapter.LikerAdapter;
import com.prinerio.model.Liker;
import com.prinerio.model.PhotoList;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.AppUtils;
import com.prinerio.util.UserCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class exFavLikeds extends exListView {
    private LikerAdapter adapter;
    private ArrayList<Liker> likedUsers=new ArrayList<>();
    private ArrayList<String> likedNames=new ArrayList<>();

    public exFavLikeds(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Every entry needs all eight keys. An entry missing one is skipped, and the others are added.
     */
    private void addUsers(JSONArray data){
        for(int i=0;i<data.length();i++){
            try {
                JSONObject info=data.getJSONObject(i);
                Liker liker=new Liker(info.getInt("LID"),info.getString("UserName"),info.getBoolean("Icon"),info.getString("Age")
                        ,info.getString("Gender"),info.getString("Country"),info.getString("State"),info.getString("City"));
                likedUsers.add(liker);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {}
        }
    }
    public void loadData(){
        setBottomReachedListener(new BottomReachedListener() {
            @Override
            public void onBottomReached() {
                fetchLikedUsers();
            }
        });
        adapter= new LikerAdapter(getContext(),likedUsers,null);
        setAdapter(adapter);
        // The footer loader is shown only here, before the first fetch. fetchLikedUsers only ever
        // hides it.
        showFooterLoader();
        fetchLikedUsers();
    }
    public void fetchLikedUsers(){
        ArrayList<String> unseen=UserCache.getUnseenLikedUsers(likedNames);
        // An empty result gives one toast on the first page and a different one on later pages.
        if(unseen.size()==0){
            if(likedNames.size()==0) AppUtils.showToast("No record of 'who I liked' are found.");
            else AppUtils.showToast("No more records of 'who I liked' are found.");
            hideFooterLoader();
        }else{
            for(int i=0;i<unseen.size();i++){
                String name=unseen.get(i);
                // Deduplicates with indexOf, which is a linear scan per name.
                if(likedNames.indexOf(name)<0)likedNames.add(name);
            }
            // Rows in photoList.json are shown at once. The names in photoList.items are requested
            // from the server.
            PhotoList photoList=UserCache.resolveUsers(unseen);
            addUsers(photoList.json);
            List<String> profileRequests=photoList.items;
            if(profileRequests.size()>0){
                // Names are sent as one '*'-separated string
                String params="";
                for(int i=0;i<profileRequests.size();i++){
                    String item=profileRequests.get(i);
                    if(!TextUtils.isEmpty(item)){
                        // For example, ["ann","bob"] becomes "ann*bob*". Empty names are skipped,
                        // and the trailing '*' is kept.
                        params+=item+"*";
                    }
                }
                Map<String,String> body=new HashMap<>();
                body.put("names",params);
                Volley.newRequestQueue(getContext())
                        .add(new CookieRequest("apiin/dj",body,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // Hidden before parsing, so a malformed response still
                                        // removes the loader.
                                        hideFooterLoader();
                                        try {
                                            JSONArray resultArray=new JSONArray(response);
                                            // Runs only when the server returns fewer rows than
                                            // names were requested. Every requested name absent
                                            // from the response goes to sendUnlike.
                                            if(profileRequests.size()>resultArray.length()){
                                                for(int j=0;j<profileRequests.size();j++){
                                                    String name=profileRequests.get(j);
                                                    boolean hasIt=false;
                                                    for(int k=0;k<resultArray.length();k++){
                                                        String userName=resultArray.getJSONObject(k).getString("UserName");
                                                        if(Objects.equals(name,userName))hasIt=true;
                                                    }
                                                    if(!hasIt){
                                                        UserCache.sendUnlike(name);
                                                    }
                                                }
                                            }
                                            // If parsing throws, no rows from this response are
                                            // added, and the names are taken out of likedNames so
                                            // a later page requests them again.
                                            addUsers(resultArray);
                                        } catch (JSONException e) {likedNames.removeAll(profileRequests);}
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                              hideFooterLoader();
                            }
                        }));

            }else hideFooterLoader();
        }
    }
}
