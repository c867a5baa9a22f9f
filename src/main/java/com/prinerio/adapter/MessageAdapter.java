/*
 * Supplies message rows: each row is a tMessage inflated from a layout and bound to one Message
 * along with the showDetails flag fixed at construction. The caller's list is held by reference,
 * and notifyDataSetChanged sorts it in place by id, highest first, then lets the list redraw.
 */
package com.prinerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.prinerio.R;
import com.prinerio.model.Message;
import com.prinerio.templates.tMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter for showing messages in message page
 */
public class MessageAdapter extends ArrayAdapter {

    /**
     * The same flag goes to every bind call; changing it needs a new adapter, because rows already
     * bound to the same id are not rebound.
     */
    private boolean showDetails;
    private ArrayList<Message> messages;

    //constructor
    public MessageAdapter(Context context, ArrayList<Message> messages, boolean showDetails) {
        super(context, 0, messages);
        this.messages = messages;
        this.showDetails = showDetails;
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
        tMessage view;
        //if there is an existed tMessage, update it, otherwise, create it
        if(convertView instanceof tMessage) {
            view = (tMessage)convertView;
            // Rebinds only when the recycled row shows a different message id.
            if(view.getMsgID() != msg.id) {
                view.bind(msg, showDetails);
            }
        }else{
            // The cast requires the root of this layout to be a tMessage.
            view = (tMessage)LayoutInflater.from(getContext()).inflate(R.layout.template_message, null);
            view.bind(msg, showDetails);
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Descending, so ids 10, 12, 11 sort to 12, 11, 10.
        Collections.sort(messages, new Comparator<Message>() { //make sure messages will be sorted by msgID in descending order
            public int compareDescending(Message o1, Message o2) {
                return Integer.compare(o2.id, o1.id);
            }
            @Override
            public int compare(Message message1, Message message2) {
                return compareDescending(message1,message2);
            }
        });
        super.notifyDataSetChanged();
    }
}
