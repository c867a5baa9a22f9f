/*
 * Helpers around the signed-in user, who is identified by the shared static currentUsername; the
 * other methods here compare against it or read data for it through FileStorage. openProfile sends
 * the signed-in user to the main Profile section and shows anyone else in an inflated popup. The
 * image helpers load a stored icon or fall back to a gender icon.
 */
package com.prinerio.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.prinerio.R;
import com.prinerio.Popups.popUser;
import com.prinerio.components.compMain;

import java.util.Objects;

public class UserUtils {
    /**
     * Must be set before these helpers are used. While it is empty, openProfile treats only an
     * empty username as the signed-in user.
     */
    public static String currentUsername = "";

    public static boolean loaded = false;
    public static void openProfile(final Context context, final String username) {
        if (Objects.equals(username, currentUsername)) {
            compMain.getInstance().select("Profile");
        } else {
            // The layout's root is cast to popUser, so pop_user must be rooted at that view. It is
            // inflated without a parent.
            popUser popUser = (popUser) LayoutInflater.from(context).inflate(R.layout.pop_user, null);
            popUser.show(username);
        }
    }

    /**
     * Uses currentUsername, so the gender passed here is shown only when isCamShow is false.
     */
    public static void setAvatarImage(ImageView imageView, boolean isCamShow, String gender) {
        setGenderIcon(imageView, isCamShow, currentUsername, gender);
    }

    public static void setGenderIcon(ImageView imageView, boolean isCamShow,
                                     String username, final String gender) {
        if (isCamShow) {
            // Loads the image for this username from the images/icons/ path asynchronously, so the
            // view is filled later.
            FileStorage.loadImageAsync(imageView, "images/icons/", username);
        } else {
            // Gender is a numeric code held as text. "0", "1" and "2" pick specific icons, and any
            // other value gets the generic image icon.
            switch (gender) {
                case "0":   //Male
                    imageView.setImageDrawable(imageView.getResources().getDrawable(R.drawable.ic_male, null));
                    break;
                case "1":   //Female
                    imageView.setImageDrawable(imageView.getResources().getDrawable(R.drawable.ic_female, null));
                    break;
                case "2":   //Trans
                    imageView.setImageDrawable(imageView.getResources().getDrawable(R.drawable.ic_transgender, null));
                    break;
                default:
                    imageView.setImageDrawable(imageView.getResources().getDrawable(R.drawable.ic_image_black_24dp, null));
                    break;
            }
        }
    }

    public static boolean isGoogleVerified() {
        // Only the exact string "true" counts as verified. Any other result, including null,
        // returns false.
        return Objects.equals(FileStorage.readJsonField(currentUsername, "GoogleVerified"), "true");
    }
}
