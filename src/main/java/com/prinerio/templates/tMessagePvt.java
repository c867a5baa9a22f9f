/*
 * Renders one private message with its photos. When the message is unread and was sent by someone
 * other than the current user, bind marks it read on the server and hides the row. Photo ids come
 * from a dash-separated string; each non-empty id gets an image that is inflated into the photo
 * grid, loaded from images/private/ and opens the zoom popup on tap.
 */
package com.prinerio.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.Popups.popPhotoZoom;
import com.prinerio.model.Message;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.util.NetworkErrors;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.exTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class tMessagePvt extends LinearLayout {

    private Message message;
    private PvtMessageDeleteListener listener;

	public tMessagePvt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface PvtMessageDeleteListener {
        void onDeleted(int msgID);
    }

    public void bind(Message in) {
        this.message = in;

        // icon
        ImageView icon = findViewById(R.id.msg_icon);
        UserUtils.setGenderIcon(icon, in.hasIcon, in.userName, in.gender);

        // message
        exTextView message = findViewById(R.id.msg_content);
        message.setText(in.content);

        // date
        TextView date = findViewById(R.id.msg_date);
        date.setText(AppUtils.formatDate(in.date));

        // user
        TextView user = findViewById(R.id.msg_user);
        user.setText(AppUtils.capitalize(in.userName));

        // photos
        if (!TextUtils.isEmpty(in.photos)) {
            GridLayout photos = findViewById(R.id.photo_box);

            // For p1--p2 the split gives p1, an empty string and p2, and only the two non-empty
            // ids produce images.
            String[] arr = in.photos.split("-");
            for (int i=0; i<arr.length; i++) {
                final String p = arr[i];
                if (!TextUtils.isEmpty(p)) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());

                    // Inflated with the grid as parent so the grid's layout parameters apply, then
                    // added by hand because attachToRoot is false.
                    final ImageView img = (ImageView) inflater.inflate(R.layout.template_message_image, photos, false);
                    photos.addView(img);

                    FileStorage.loadImageAsync(img, "images/private/", p);
                    img.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView imgView = (ImageView)v;
                            // Shows the drawable the image holds at tap time, so a tap before
                            // loading finishes shows whatever is there then.
                            final popPhotoZoom popPhotoZoom = (popPhotoZoom)inflater.inflate(R.layout.pop_photo_zoom, null);
                            popPhotoZoom.showImage(imgView.getDrawable());
                        }
                    });
                }
            }
        }

        // mark message as read and hide it when it's not from current user
        if (!in.isRead && !Objects.equals(in.userName, UserUtils.currentUsername)) {
            // Objects.equals tolerates a null sender name, which simply counts as someone else.
            Map<String, String> params = new HashMap<>();
            params.put("id", "" + in.id);
            NetworkErrors.enqueueRequest(params, "apiin/ct");

            if (listener != null) {
                listener.onDeleted(tMessagePvt.this.getMsgID());
            }

            setVisibility(View.GONE);
        }
    }

    public int getMsgID() {
        return message.id;
    }
}
