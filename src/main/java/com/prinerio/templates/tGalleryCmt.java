/*
 * Fills one comment row from a Comment: a gender-based user icon, the capitalised name, the text
 * and the formatted date, and makes the name open that user's profile. bind must run before
 * getCmtID, which reads the stored comment.
 */
package com.prinerio.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.model.Comment;
import com.prinerio.util.AppUtils;
import com.prinerio.util.UserUtils;
import com.prinerio.widgets.exTextView;

public class tGalleryCmt extends LinearLayout {

    private PopupWindow popup;
    private Comment comment;

	public tGalleryCmt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(PopupWindow popup, Comment comment) {
        this.comment = comment;
        this.popup = popup;

        // user icon
        ImageView icon = findViewById(R.id.user_icon);
        UserUtils.setGenderIcon(icon, comment.hasIcon, comment.userName, comment.gender);

        // user name
        TextView userName = findViewById(R.id.user_name);
        userName.setText(AppUtils.capitalize(comment.userName));
        userName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting popup, when one was passed, is closed before the profile opens.
                if (tGalleryCmt.this.popup != null) {
                    tGalleryCmt.this.popup.dismiss();
                }
                // Reads the name from the field at click time, so a later bind to another comment
                // changes whose profile opens.
                UserUtils.openProfile(getContext(), tGalleryCmt.this.comment.userName);
            }
        });

        // comment
        exTextView userComment = findViewById(R.id.user_comment);
        userComment.setText(this.comment.text);

        // date
        TextView userDate = findViewById(R.id.user_date);
        Log.i("mDate", this.comment.date);
        userDate.setText(AppUtils.formatDate(this.comment.date));
    }

    public int getCmtID() {
        return comment.id;
    }
}
