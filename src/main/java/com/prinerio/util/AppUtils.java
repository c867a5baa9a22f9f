/*
 * Static helpers shared across the app: playing the chosen notification sound, showing or hiding
 * the soft keyboard, broadcasting a logout intent, small string and date conversions, and short
 * toasts. Sound playback reads a stored preference and resolves it through
 * LocationOptions.getSoundResId. checkAndRememberRecent keeps a process-wide list of the last
 * three accepted texts, and that list persists between calls.
 */
package com.prinerio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.prinerio.StApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppUtils {
    /**
     * Holds at most three recent texts, oldest first, and is shared by every caller of
     * checkAndRememberRecent for the life of the process.
     */
    private static List<String> recentTexts = new ArrayList<>();

    public static void playNotificationSound() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StApplication.appContext);
        String sound = prefs.getString("pref_notification_sound", "");
        // An empty preference means no sound. A name such as "no sound" passes this check but maps
        // to resource id 0 below, so nothing plays.
        if (!TextUtils.isEmpty(sound)) {
            final int soundResId = LocationOptions.getSoundResId(sound);
            if (soundResId != 0) {
                final MediaPlayer mediaPlayer = MediaPlayer.create(StApplication.appContext, soundResId);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Releasing on completion frees the player, since no reference to it is
                        // kept after this method returns.
                        mp.release();
                    }
                });
                mediaPlayer.start();
            }
        }
    }

    public static void toggleKeyboard(View v, boolean close) {
        // The view's context must be an Activity, otherwise this cast throws.
        InputMethodManager imm = (InputMethodManager)((Activity)v.getContext()).
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closing hides the keyboard using the view's window token. Otherwise toggleSoftInput
        // shows the keyboard if it is hidden and hides it if it is already shown.
        if (close)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        else
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static final String ACTION_LOGOUT = "com.threesumatch.intent.action.LOGOU";

    public static void sendLogoutBroadcast(boolean isRetry) {
        Intent broadcastIntent = new Intent(ACTION_LOGOUT);
        // The isRetry flag travels under the extra key "name", so receivers must read that key.
        broadcastIntent.putExtra("name", isRetry);
        StApplication.appContext.sendBroadcast(broadcastIntent);
    }

    public static boolean isInteger(String value) {
        boolean isInteger = false;
        try {
            // Any parse failure leaves the result false, including null, non-numeric text or a
            // value beyond int range. For example "-12" gives true and "1.5" gives false.
            Integer.parseInt(value);
            isInteger = true;
        } catch (Exception e) {

        }
        return isInteger;
    }

    public static String capitalize(String word) {
        // Only the first character is upper-cased, so "hello world" becomes "Hello world". Null or
        // empty input returns "".
        return TextUtils.isEmpty(word) || word.length() <= 0 ? "" : word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    public static String formatDate(String sDate) {
        String formatted = "";
        try {
            // Input must match this pattern with a literal T between date and time. Text that
            // fails to parse leaves the result as the empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = sdf.parse(sDate);
            // Output uses an abbreviated month name in the default locale, followed by 24-hour
            // time.
            sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
            formatted = sdf.format(date);
        } catch (ParseException e) {

        }
        return formatted;
    }

    public static boolean checkAndRememberRecent(String text) {
        boolean duplicate = false;
        if (recentTexts != null) {
            for (int i = 0; i < recentTexts.size(); i++) {
                String recent = recentTexts.get(i);
                // Containment in either direction counts. With "hello" stored, both "hello there"
                // and "hell" are reported as duplicates and are not stored.
                if (recent.indexOf(text) >= 0 || text.indexOf(recent) >= 0) {
                    duplicate = true;
                    break;
                }
            }

            // Only non-duplicates are stored, and the list is trimmed to the three newest, so
            // adding a fourth drops the oldest.
            if (!duplicate) {
                recentTexts.add(text);
                while (recentTexts.size() > 3) recentTexts.remove(0);
            }
        } else {
            recentTexts = new ArrayList<>();
        }
        return duplicate;
    }

    public static void showToast(String info) {
        Toast.makeText(StApplication.appContext, info, Toast.LENGTH_SHORT).show();
    }
}
