/*
 * Fills one row listing a user who liked a photo: icon, capitalised name, age with gender label
 * and location, all taken from a Liker. Tapping the row closes the hosting popup, if any, and
 * opens a popUser for that name. getLikerID and getName need bind to have run.
 */
package com.prinerio.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.Popups.popUser;
import com.prinerio.model.Liker;
import com.prinerio.util.AppUtils;
import com.prinerio.util.LocationOptions;
import com.prinerio.util.UserUtils;

public class tLiker extends LinearLayout {

	private PopupWindow popup;
	private Liker liker;
	private Context context;

	public tLiker(Context context, AttributeSet attrs) {
        super(context, attrs);
		this.context = context;
    }

    public void bind(PopupWindow popup, final Liker liker) {
		this.popup = popup;
		this.liker = liker;

		// user icon
		ImageView icon = findViewById(R.id.user_icon);
		UserUtils.setGenderIcon(icon, liker.hasIcon, liker.name, liker.gender);

		// user name
		TextView name = findViewById(R.id.user_name);
		name.setText(AppUtils.capitalize(liker.name));

		// age / gender
		TextView age = findViewById(R.id.user_age);
		// The text is the age, a slash, then the gender label looked up by index in
		// LocationOptions.getGenders(), such as 25/ followed by that label.
		age.setText(liker.age + "/" + LocationOptions.getOptionByIndex(liker.gender, LocationOptions.getGenders()));

		// location
		TextView location = findViewById(R.id.user_location);
		location.setText(LocationOptions.formatLocation(liker.country, liker.state, liker.city));

		// root
        final tLiker root = this;
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (root.popup != null) {
					root.popup.dismiss();
				}

				popUser userPopup = (popUser)LayoutInflater.from(root.getContext()).inflate(R.layout.pop_user, null);
				// Reads the liker from the field at click time, so rebinding the row changes which
				// profile opens.
				userPopup.show(root.liker.name);
			}
		});
    }

	public int getLikerID() {
		return liker.id;
	}
	public String getName() {
		return liker.name;
	}
}
