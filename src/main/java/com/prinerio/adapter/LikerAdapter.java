/*
 * Supplies liker rows: each row is a tLiker inflated from a layout and bound to one Liker and the
 * shared PopupWindow. The caller's list is held by reference, and notifyDataSetChanged sorts it in
 * place by id, highest first, before the refresh.
 */
package com.prinerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;

import com.prinerio.R;
import com.prinerio.model.Liker;
import com.prinerio.templates.tLiker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter for showing likers in gallery page
 */
public class LikerAdapter extends ArrayAdapter {

    private PopupWindow popup;
    private ArrayList<Liker> likers;

    //constructor
    public LikerAdapter(Context context, ArrayList<Liker> likers, PopupWindow pop) {
        super(context, 0, likers);
        this.likers = likers;
        this.popup = pop;
    }

    public Liker getLiker(int position){
        return likers.get(position);
    }

    @Override
    public int getCount() {
        return this.likers.size();
    }

    @Override
    public Object getItem(int position) {
        return getLiker(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Liker liker = getLiker(position);
        tLiker view;
        //if there is no view yet, create a tLiker, otherwise, update it
        if(convertView == null) {
            view = (tLiker)LayoutInflater.from(getContext()).inflate(R.layout.template_liker, null);
            view.bind(popup, liker);
        }else{
            view = (tLiker)convertView;
            // Rebinds only when the recycled row shows a different liker id.
            if(view.getLikerID() != liker.id) {
                view.bind(popup, liker);
            }
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Descending by id, so ids 2, 9, 4 become 9, 4, 2; Integer.compare is used instead of
        // subtraction so large ids cannot overflow.
        Collections.sort(this.likers, new Comparator<Liker>() {//make sure likers will be sorted by likerID in descending order
            public int compareDescending(Liker o1, Liker o2) {
                return Integer.compare(o2.id, o1.id);
            }
            @Override
            public int compare(Liker liker1, Liker liker2) {
                return compareDescending(liker1,liker2);
            }
        });
        super.notifyDataSetChanged();
    }
}
