package com.prinerio.templates;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prinerio.R;
import com.prinerio.util.FileStorage;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thumbnail cell that expects its first child to be the ImageView and its second child to be an
 * overlay controlled by "chk". The layout must keep that child order.
 */
public class tThumbnail extends RelativeLayout {
    private ImageView imageView;
    private JSONObject data;
    private String path,imageName;
    /**
     * Each drawable is resolved once per instance, and again on an attach after a detach, so
     * isSelected can compare the current background against this exact object.
     */
    private Drawable selectedBackground=getContext().getDrawable(R.drawable.bg_thumbnail_selected);
    private Drawable defaultBackground=getContext().getDrawable(R.drawable.bg_thumbnail_default);

    public tThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void loadImage(String url,String fName){
        this.path=url;
        this.imageName=fName;
        this.imageView=(ImageView) getChildAt(0);
        FileStorage.loadImageAsync(imageView,url,fName);
    }
    public void bind(JSONObject thumbInfo,String path){
        this.path=path;
        this.data=thumbInfo;
        this.imageName=null;
        try {

          this.imageView=(ImageView) getChildAt(0);
          FileStorage.loadImageAsync(this.imageView,path,this.data.getString("fNa"));
          if(thumbInfo.has("chk")){
            // When "chk" is true the overlay is hidden, and when it is false the overlay is shown.
            // Without a "chk" key the overlay keeps whatever visibility it already had.
            if(data.getBoolean("chk"))getChildAt(1).setVisibility(GONE);
            else getChildAt(1).setVisibility(VISIBLE);
          }
        }catch (JSONException e){
          // A missing "fNa", or a "chk" value that is not a boolean, hides the whole thumbnail.
          this.setVisibility(GONE);
        }

    }
    public JSONObject getData() {
        return data;
    }
    public Drawable getImageDrawable(){
       ImageView img=(ImageView)getChildAt(0);
       return img!=null?img.getDrawable():null;
    }
    public String getImageID(){
        try{
            return data.getString("fID");
        }catch (JSONException e) {
          return "";
        }
    }
    public String getImageName(){
        // A name set by loadImage or an earlier lookup takes priority over data. An empty name is
        // looked up again.
        if(!TextUtils.isEmpty(imageName))return imageName;
        if(data!=null){
            try {
                imageName=data.getString("fNa");
            }catch (JSONException e){
              imageName="";
            }
        }
        return imageName;
    }
    public String getNameIfSelected(){
        return isSelected()?getImageName():"";
    }
    /**
     * Always passes one of the two cached drawables, because isSelected depends on that identity.
     */
    public void setBackground(boolean isSelected){
        if (isSelected) setBackground(selectedBackground);
        else setBackground(defaultBackground);
    }
    public String getPath(){return path;}
    public void setImageDrawable(int id){
        Drawable d=getContext().getDrawable(id);
        // Requires loadImage or bind to have run first, since imageView is assigned only there.
        if(d!=null)imageView.setImageDrawable(d);
    }

    public String getUserName(){
        if(data==null)return "";
        try {
            return  data.getString("fCr");
        }catch (JSONException e){}
        return "";
    }
    // Selection state is tracked through the background drawable
    @Override
    public boolean isSelected(){
        return Objects.equals(getBackground(),selectedBackground);
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(selectedBackground==null){
            selectedBackground=getContext().getDrawable(R.drawable.bg_thumbnail_selected);
            defaultBackground=getContext().getDrawable(R.drawable.bg_thumbnail_default);
        }
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both fields stay null until the next attach resolves them again.
        defaultBackground=null;
        selectedBackground=null;
    }
}
