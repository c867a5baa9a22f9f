/*
 * Fills one search-result row from a JSON user object: verification badge, gender icon, name, a
 * type/age/gender/sexuality line, location and last login date. Every field is read with a
 * throwing getter inside one try. A missing or mistyped key ends binding at that point, and the
 * views after it keep whatever they showed before.
 */
package com.prinerio.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.util.AppUtils;
import com.prinerio.util.LocationOptions;
import com.prinerio.util.UserUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class tSearcher extends RelativeLayout {

	private String username;

	public tSearcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(JSONObject data) {
		try {
			// GoogleVerified
			Boolean gv = data.getBoolean("GoogleVerified");
			if (gv) {
				ImageView userGV = findViewById(R.id.user_gv);
				// The badge is only ever made visible here; a false flag leaves it as the layout
				// or an earlier bind set it.
				userGV.setVisibility(View.VISIBLE);
			}

			final String gender = data.getString("Gender");

			// icon
			final ImageView userIcon = findViewById(R.id.user_icon);
			Boolean showImg = data.getBoolean("Icon");
			String userName = data.getString("UserName");
			UserUtils.setGenderIcon(userIcon, showImg, userName, gender);

			// username
			this.username = data.getString("UserName");
			TextView userNameTextView = findViewById(R.id.user_name);
			userNameTextView.setText(AppUtils.capitalize(this.username));

			// age, gender, sexuality
			String age = data.getString("Age");
			String sType = data.getString("SType");
			String sexuality = data.getString("Sexuality");
			TextView info = findViewById(R.id.user_info);
			String typeLabel = LocationOptions.getOptionByIndex(sType, LocationOptions.getTypes());
			// A type label containing "prefer" is dropped entirely. Otherwise a slash follows it,
			// giving for example label/30/gender/sexuality for age 30.
			if (typeLabel.indexOf("prefer") >= 0) { typeLabel = ""; } else { typeLabel += "/"; }
			info.setText(typeLabel + age + "/" + LocationOptions.getOptionByIndex(gender, LocationOptions.getGenders()) + "/" +
					LocationOptions.getOptionByIndex(sexuality, LocationOptions.getSexualities()));

			// location
			String country = data.getString("Country");
			String state = data.getString("State");
			String city = data.getString("City");
			TextView location = findViewById(R.id.user_location);
			location.setText(LocationOptions.formatLocation(country, state, city));

			// last login
			String dt = data.getString("LoginDate");
			TextView lastLogin = findViewById(R.id.user_login);
			lastLogin.setText("Last Login on " + AppUtils.formatDate(dt));

		} catch (JSONException e) {
		}
	}

	/**
	 * Null until bind reads UserName.
	 */
	public String getUsername() {
		return this.username;
	}
}
