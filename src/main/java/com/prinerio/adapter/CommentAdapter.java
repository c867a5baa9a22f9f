/*
 * Supplies comment rows to a list: each row is a tGalleryCmt inflated from a layout and bound to
 * one Comment plus the shared PopupWindow. The caller's list is held by reference, so getCount,
 * getItem and getView read it directly. Every notifyDataSetChanged call first sorts that same list
 * in place by id, highest first, and only then lets the list redraw.
 */
package com.prinerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;

import com.prinerio.R;
import com.prinerio.model.Comment;
import com.prinerio.templates.tGalleryCmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter for showing comments in gallery page
 */
public class CommentAdapter extends ArrayAdapter {

    private PopupWindow popup;
    private ArrayList<Comment> comments;

    //constructor
    public CommentAdapter(Context context, ArrayList<Comment> comment, PopupWindow pop) {
        super(context, 0, comment);
        this.comments = comment;
        this.popup = pop;
    }

    public Comment getComment(int position){
        return comments.get(position);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment cmt = getComment(position);
        tGalleryCmt view;
        //if there is an existed tGalleryCmt, update it, otherwise, create it
        if(convertView instanceof tGalleryCmt) {
            view = (tGalleryCmt)convertView;
            // Rebinds only when the recycled view shows a different comment id; a view already
            // showing comment 42 that is asked for comment 42 is returned as is.
            if(view.getCmtID() != cmt.id) {
                view.bind(popup, cmt);
            }
        }else{
            // The cast requires the root of this layout to be a tGalleryCmt.
            view = (tGalleryCmt)LayoutInflater.from(getContext()).inflate(R.layout.template_gallery_comment, null);
            view.bind(popup, cmt);
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting happens before notifying so rows are drawn in the new order; Integer.compare
        // cannot overflow the way subtracting ids could, and ids 3, 7, 5 become 7, 5, 3.
        Collections.sort(comments, new Comparator<Comment>() {//make sure comments will be sorted by cmtID in descending order
            public int compareDescending(Comment o1, Comment o2) {
                return Integer.compare(o2.id, o1.id);
            }
            @Override
            public int compare(Comment comment1, Comment comment2) {
                return compareDescending(comment1,comment2);
            }
        });
        super.notifyDataSetChanged();
    }
}
