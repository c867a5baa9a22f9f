/*
 * Supplies photo cells to a gallery view: each cell is a tGalleryItem inflated from a layout and
 * bound to one GalleryItemData from the caller's list, which is kept by reference and never sorted
 * here.
 */
package com.prinerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.prinerio.R;
import com.prinerio.model.GalleryItemData;
import com.prinerio.templates.tGalleryItem;

import java.util.ArrayList;

/**
 * Adapter for filling the photos into gallery page
 */
public class GalleryAdapter extends ArrayAdapter {

    private ArrayList<GalleryItemData> photos;

    public GalleryAdapter(Context context, ArrayList<GalleryItemData> photo) {
        super(context, 0, photo);
        this.photos = photo;
    }

    public GalleryItemData getPhoto(int position){
        return photos.get(position);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryItemData pt = getPhoto(position);
        tGalleryItem view;
        //check if there is an existed tGalleryItem, update it if yes, create it if no
        if(convertView instanceof tGalleryItem) {
            view = (tGalleryItem)convertView;
            // Skips rebinding when a recycled cell already shows the same photoId, which avoids
            // redundant work while scrolling; a convertView of any other type goes to the inflate
            // branch instead.
            if(view.getPhotoID() != pt.photoId) {
                view.bind(pt);
            }
        }else{
            // The cast requires the root of this layout to be a tGalleryItem.
            view = (tGalleryItem)LayoutInflater.from(getContext()).inflate(R.layout.template_gallery_item, null);
            view.bind(pt);
        }
        return view;
    }
}
