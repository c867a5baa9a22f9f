/*
 * Renders one inbox row for a Message and sends read and delete requests for it. bind fills the
 * icon, unread badge, sender, text, photo count and date, and wires the delete button. markRead
 * and the delete tap each enqueue a request with the message id and then update the row.
 * setDeleteListener both sets the callback and toggles the delete button. bind must run before
 * markRead, getData or getMsgID.
 */
package com.prinerio.templates;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.model.Message;
import com.prinerio.util.AppUtils;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.exTextView;

import java.util.HashMap;
import java.util.Map;

public class tMessage extends LinearLayout {

    private Message message;
    private MessageDeleteListener listener;

	public tMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface MessageDeleteListener {
        void onDeleted(int msgID);
    }

    /**
     * Enqueues apiin/ct with the message id, then hides the unread badge; the Message object
     * itself is not modified.
     */
    public void markRead() {
        String msgID = "" + message.id;
        if (!TextUtils.isEmpty(msgID)) {
            Map<String, String> params = new HashMap<>();
            params.put("id", msgID);
            NetworkErrors.enqueueRequest(params, "apiin/ct");
        }

        View newIcon = findViewById(R.id.msg_new);
        newIcon.setVisibility(View.GONE);
    }

    public void bind(Message in, boolean showNew) {
        this.message = in;

        // icon
        ImageView icon = findViewById(R.id.msg_icon);
        UserUtils.setGenderIcon(icon, in.hasIcon, in.userName, in.gender);

        // new message sign
        if (!in.isRead && showNew) {
            TextView newMsg = findViewById(R.id.msg_new);
            newMsg.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.msg_new).setVisibility(View.GONE);
        }

        // user
        TextView user = findViewById(R.id.msg_user);
        user.setText(AppUtils.capitalize(in.userName));

        // message
        exTextView message = findViewById(R.id.msg_content);
        message.setText(in.content);

        // photos
        TextView photos = findViewById(R.id.msg_photos);
        if (TextUtils.isEmpty(in.photos)) {
            photos.setText("0");
        }
        else {
            // Counts the non-empty ids in the dash-separated list: a-b--c splits to a, b, an empty
            // string and c, and shows 3. Trailing dashes add nothing because split drops trailing
            // empty strings.
            String[] arr = in.photos.split("-");
            int count = 0;
            for (int i=0; i<arr.length; i++) {
                if (!TextUtils.isEmpty(arr[i])) {
                    count++;
                }
            }

            photos.setText(String.valueOf(count));
        }

        // date
        TextView date = findViewById(R.id.msg_date);
        date.setText(AppUtils.formatDate(in.date));

        // delete button
        ImageView deleteBtn = findViewById(R.id.msg_delete);
        // The delete button starts hidden on each bind; setDeleteListener toggles it. A row hidden
        // by a delete is shown again when the list reuses it for another message.
        deleteBtn.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends apiin/cu with the id, tells the optional listener, then hides the row
                // itself.
                String msgID = "" + tMessage.this.message.id;
                if (!TextUtils.isEmpty(msgID)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("id", msgID);
                    NetworkErrors.enqueueRequest(params, "apiin/cu");
                }

                if (listener != null) {
                    listener.onDeleted(tMessage.this.getMsgID());
                }

                tMessage.this.setVisibility(View.GONE);
            }
        });
    }

    public void setDeleteListener(MessageDeleteListener listener) {
        this.listener = listener;

        final View deleteBtn = findViewById(R.id.msg_delete);
        // Each call flips the button: hidden becomes visible with a 300 ms fade-in, and visible
        // becomes hidden. The listener is replaced on every call, including the one that hides the
        // button.
        if (deleteBtn.getVisibility() != View.VISIBLE) {
            deleteBtn.setVisibility(View.VISIBLE);

            // fadeIn
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(deleteBtn, "alpha", 0f, 1f);
            fadeIn.setDuration(300);
            fadeIn.setInterpolator(new LinearInterpolator());
            fadeIn.start();
        }
        else {
            // fadeOut
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(deleteBtn, "alpha",  1f, 0f);
            fadeOut.setDuration(300);
            fadeOut.setInterpolator(new LinearInterpolator());
            fadeOut.start();
            deleteBtn.setVisibility(View.GONE);
        }
    }

    public Message getData() {
        return message;
    }
    public int getMsgID() {
        return message.id;
    }
}
