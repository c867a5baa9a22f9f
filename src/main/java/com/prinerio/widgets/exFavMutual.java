package com.prinerio.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prinerio.adapter.LikerAdapter;
import com.prinerio.model.Liker;
import com.prinerio.model.PhotoList;
import com.prinerio.network.CookieRequest;
import com.prinerio.util.UserCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of mutual likes taken from UserCache.getUnseenMutualLikes. mutualNames collects the
 * names already shown.
 */
public class exFavMutual extends exListView {
    private LikerAdapter adapter;
    private ArrayList<Liker> mutualUsers=new ArrayList<>();
    private ArrayList<String> mutualNames=new ArrayList<>();

    public exFavMutual(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Every entry needs all eight keys. The first entry missing one ends the loop, and earlier
     * entries stay added.
     */
    private void addUsers(JSONArray data){
        try {
            for(int i=0;i<data.length();i++){
                JSONObject info=data.getJSONObject(i);
                Liker liker=new Liker(info.getInt("LID"),info.getString("UserName"),info.getBoolean("Icon"),info.getString("Age")
                        ,info.getString("Gender"),info.getString("Country"),info.getString("State"),info.getString("City"));
                mutualUsers.add(liker);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {}
    }
    public void loadData(){
        setBottomReachedListener(new BottomReachedListener() {
            @Override
            public void onBottomReached() {
                getMutuals();
            }
        });
        adapter= new LikerAdapter(getContext(),mutualUsers,null);
        setAdapter(adapter);
        getMutuals();
    }

    public void getMutuals(){
        showFooterLoader();
        ArrayList<String> mutuals=UserCache.getUnseenMutualLikes(mutualNames);
        if(mutuals.size()>0){
            for(int i=0;i<mutuals.size();i++){
                String name=mutuals.get(i);
                // Empty names are skipped. Unlike the other lists there is no indexOf check, so a
                // repeated name is stored twice.
                if(!TextUtils.isEmpty(name))mutualNames.add(name);
            }
            // Rows in photoList.json are shown at once. The names in photoList.items are requested
            // from the server.
            PhotoList photoList=UserCache.resolveUsers(mutuals);
            addUsers(photoList.json);
            adapter.notifyDataSetChanged();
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
                                            // Rows are recorded in UserCache before they are
                                            // shown. A parse failure stops both steps.
                                            UserCache.addUserRecords(resultArray);
                                            addUsers(resultArray);
                                        } catch (JSONException e) {}
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideFooterLoader();
                            }
                        }));

            }else hideFooterLoader();
        }else{
            // The same toast appears whether the list is empty or only exhausted.
            Toast.makeText(getContext(),"No more mutual likes were found!",Toast.LENGTH_LONG).show();
            hideFooterLoader();
        }
    }
}
