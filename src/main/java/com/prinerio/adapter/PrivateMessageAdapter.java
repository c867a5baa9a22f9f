/*
 * Supplies the rows of a conversation, choosing a right-hand layout for messages whose userName
 * equals UserUtils.currentUsername and a left-hand layout for all others; both layouts must have a
 * tMessagePvt root. Unlike the other list adapters here, notifyDataSetChanged sorts the shared
 * message list in place by id in ascending order, so lower ids come first.
 */
package com.prinerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.prinerio.R;
import com.prinerio.model.Message;
import com.prinerio.templates.tMessagePvt;
import com.prinerio.util.UserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Adapter for showing private messages in private message page
 */
public class PrivateMessageAdapter extends ArrayAdapter {

    private ArrayList<Message> messages;

    public PrivateMessageAdapter(Context context, ArrayList<Message> message) {
        super(context, 0, message);
        messages = message;
    }

    public Message getMessage(int position){
        return messages.get(position);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message msg = getMessage(position);
        tMessagePvt view;
        //if there is an existed tMessagePvt, update it, otherwise, create it
        //left or right changes base on whether the message is send by current user or not
        if(convertView instanceof tMessagePvt) {
            view = (tMessagePvt)convertView;
            // A recycled row that shows the same message id is returned untouched; otherwise it is
            // discarded rather than rebound, because it may use the wrong side's layout for the
            // new message.
            if(view.getMsgID() != msg.id) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Objects.equals accepts a null userName or a null current username; if both are
                // null, the message is treated as the user's own and placed on the right.
                if(Objects.equals(msg.userName, UserUtils.currentUsername)){
                    view = (tMessagePvt)inflater.inflate(R.layout.template_message_right, null);
                    view.bind(msg);
                }else {
                    view = (tMessagePvt)inflater.inflate(R.layout.template_message_left, null);
                    view.bind(msg);
                }
            }
        }else{
            // There is no reusable tMessagePvt, for example when convertView is null, so a fresh
            // row is inflated using the same side rule.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if(Objects.equals(msg.userName, UserUtils.currentUsername)){
                view = (tMessagePvt)inflater.inflate(R.layout.template_message_right, null);
                view.bind(msg);
            }else {
                view = (tMessagePvt)inflater.inflate(R.layout.template_message_left, null);
                view.bind(msg);
            }
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Ascending, so ids 8, 3, 5 become 3, 5, 8.
        Collections.sort(messages, new Comparator<Message>() { //make sure messages will be sorted by msgID in ascending order
            public int compareAscending(Message o1, Message o2) {
                return Integer.compare(o1.id, o2.id);
            }
            @Override
            public int compare(Message message1, Message message2) {
                return compareAscending(message1,message2);
            }
        });
        super.notifyDataSetChanged();
    }

}
