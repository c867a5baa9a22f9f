/*
 * Drives the app under Robolectric through another member's profile and through the settings
 * popups, checking both the screens and the backend's replies. Each test first signs up fresh
 * users with signupDirect and seeds their data with post or upload, using the cookie array each
 * signup returns. Only then does it log in through the launcher with loginAs and walk the screens
 * with clicks, idle() and waitUntil. Backend work finishes asynchronously, so backend state and
 * loaded views are polled with waitUntil rather than asserted at once. Leaving the app surfaces as
 * ExitException, which the tests expect with assertThrows.
 */
package com.torleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinerio.Popups.popChangePassword;
import com.prinerio.Popups.popGalleryPub;
import com.prinerio.Popups.popNewMsg;
import com.prinerio.Popups.popReport;
import com.prinerio.Popups.popSetting;
import com.prinerio.Popups.popUser;
import com.prinerio.components.compMe;
import com.prinerio.components.compSearch;
import com.prinerio.templates.tSearcher;
import com.prinerio.templates.tThumbnail;
import com.prinerio.util.LocationOptions;
import com.prinerio.widgets.exSpinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Another user's profile (popUser) and the settings (popSetting). */
public class OtherUserTest extends AppTestBase {
    /** Saves the credentials the launcher logs in with, launches and waits for the main screen. */
    private void loginAs(String name, String psd) {
        launchLoggedIn(name, psd);
    }

    /**
     * The app's default SharedPreferences; the tests read the pref_username, pref_password and
     * pref_notification_sound keys from it.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Sends a raw down and up pair at (1, 1), with the up 50 ms after the down, so the view's own
     * touch handling runs as a finger tap would, unlike performClick.
     */
    private static void tap(View v) {
        long t = System.currentTimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the main-thread work the tap queued before the caller looks at the screen.
        idle();
    }

    /** Finds the other user by exact name on the Search tab and taps the result row. */
    private popUser openProfileFromSearch(String other) {
        // The steps must run in this order: the Search tab shows compSearch, the Name tap selects
        // name search, and only then are the field and its button used.
        findText("Search").performClick();
        idle();
        tap(findText("Name"));
        ((TextView) findShown(compSearch.class).findViewById(R.id.search_name)).setText(other);
        findShown(compSearch.class).findViewById(R.id.search_btn_name).performClick();
        // The search is answered by the backend asynchronously, so the result row is polled for
        // before it is tapped.
        waitUntil("search result", () -> findShown(tSearcher.class) != null);
        findShown(tSearcher.class).performClick();
        idle();
        popUser pop = findShown(popUser.class);
        assertNotNull(pop);
        return pop;
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileWithPhotosFromSearch() throws Exception {
        String other = newName("o");
        // oc is the other user's session, used to seed that user's appearance and photos before
        // anyone logs in.
        String[] oc = signupDirect(other, "secret1");
        post(oc, "apiin/aj", "appearance", "tall and calm");
        // Two uploads go to apiin/dc and one to apiin/dd, which the profile later shows as the
        // counts (2) and (1).
        upload(oc, "apiin/dc", "first public", PNG);
        upload(oc, "apiin/dc", "second public", PNG);
        upload(oc, "apiin/dd", "private one", PNG);
        String me = newName("m");
        signupDirect(me, "secret1");
        // Logging in as the second user makes the profile opened below someone else's.
        loginAs(me, "secret1");

        popUser pop = openProfileFromSearch(other);
        // Name, age and both photo counts arrive asynchronously; "25" is the age signupDirect
        // gives.
        waitUntil("profile and photos", () -> "(2)".equals(text(pop, R.id.public_photo_count))
                && "(1)".equals(text(pop, R.id.pvt_photo_count)) && "25".equals(text(pop, R.id.user_age)));
        // The shown name has its first letter upper-cased, e.g. "oabc" is shown as "Oabc".
        assertEquals(other.substring(0, 1).toUpperCase() + other.substring(1), text(pop, R.id.user_name));
        // The appearance row keeps its value in child 1.
        assertEquals("tall and calm", ((TextView) ((ViewGroup) pop.findViewById(R.id.user_appearance)).getChildAt(1)).getText().toString());
        ViewGroup publicBox = pop.findViewById(R.id.public_box);
        assertEquals(2, publicBox.getChildCount());
        assertEquals(1, ((ViewGroup) pop.findViewById(R.id.private_box)).getChildCount());

        // Tapping the second public thumbnail rather than the first shows that the gallery selects
        // the photo that was tapped, not its first one.
        tThumbnail tapped = (tThumbnail) publicBox.getChildAt(1);
        // The click waits until the thumbnail has its image, so the gallery opens from a loaded
        // thumbnail.
        waitUntil("thumbnail image", () -> tapped.getImageDrawable() != null);
        tapped.performClick();
        idle();
        popGalleryPub gallery = findShown(popGalleryPub.class);
        assertNotNull(gallery);
        ViewGroup thumbs = gallery.findViewById(R.id.box);
        assertEquals(2, thumbs.getChildCount());
        String selected = "";
        // The joined names must equal the tapped image's name, so the tapped thumbnail is the
        // selected one and the others add nothing.
        for (int i = 0; i < thumbs.getChildCount(); i++) selected += ((tThumbnail) thumbs.getChildAt(i)).getNameIfSelected();
        assertEquals(tapped.getImageName(), selected);
    }

    /**
     * Reads, through the Robolectric shadow, the resource the like button's drawable was made
     * from, so the red and black hearts can be told apart.
     */
    private static int heart(popUser pop) {
        return shadowOf(((ImageView) pop.findViewById(R.id.btn_like)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeAndUnlike() throws Exception {
        String other = newName("o");
        signupDirect(other, "secret1");
        String me = newName("m");
        String[] mc = signupDirect(me, "secret1");
        // Seeds, in this user's session, the entry that apiin/bo later lists, so the profile opens
        // with the red heart.
        post(mc, "apiin/bu", "name", other);
        loginAs(me, "secret1");
        popUser pop = openProfileFromSearch(other);
        waitUntil("profile", () -> "25".equals(text(pop, R.id.user_age)));
        assertEquals(R.drawable.ic_heart_red, heart(pop));

        // The icon is asserted right after the click, with no idle, so it flips before the backend
        // call completes; the stored state is then polled.
        pop.findViewById(R.id.btn_like).performClick();
        assertEquals(R.drawable.ic_heart_black, heart(pop));
        // apiin/bo answers with a JSON array, empty once the like is removed.
        waitUntil("like removed", () -> call(mc, "apiin/bo").equals("[]"));

        pop.findViewById(R.id.btn_like).performClick();
        assertEquals(R.drawable.ic_heart_red, heart(pop));
        // After a second click the array holds the other user's name again, e.g. ["oabc"].
        waitUntil("like stored", () -> call(mc, "apiin/bo").equals("[\"" + other + "\"]"));
    }

    /**
     * Wraps post, which throws checked exceptions, so it can run inside the waitUntil lambdas.
     */
    private static String call(String[] cookie, String path, String... fields) {
        try { return post(cookie, path, fields); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    public void messageAndReport() throws Exception {
        String other = newName("o");
        signupDirect(other, "secret1");
        String me = newName("m");
        signupDirect(me, "secret1");
        loginAs(me, "secret1");
        popUser pop = openProfileFromSearch(other);

        pop.findViewById(R.id.btn_message).performClick();
        idle();
        popNewMsg msg = findShown(popNewMsg.class);
        assertNotNull(msg);
        // The new-message popup must show the recipient's displayed name somewhere among its
        // texts.
        assertTrue(texts(msg, new ArrayList<>()).contains(text(pop, R.id.user_name)));

        pop.findViewById(R.id.btn_report).performClick();
        idle();
        popReport report = findShown(popReport.class);
        TextView input = report.findViewById(R.id.edittext);
        // The padded short text must be refused with the too-short message and must not be sent.
        input.setText("  too short ");
        report.findViewById(R.id.btn).performClick();
        idle();
        assertNotNull(findText("Your message is a little too short. Please enter more words to make your point more explanatory."));
        input.setText("This user sends spam all day.");
        report.findViewById(R.id.btn).performClick();
        waitUntil("thanks", () -> findText("Thanks for reporting! Your message is saved. We will touch it as soon as possible.") != null);
        // A successful send clears the input.
        assertEquals("", input.getText().toString());
    }

    /** Opens the settings from the Profile tab's settings button. */
    private popSetting openSettings() {
        findText("Profile").performClick();
        idle();
        findShown(compMe.class).findViewById(R.id.btn_setting).performClick();
        idle();
        popSetting settings = findShown(popSetting.class);
        assertNotNull(settings);
        return settings;
    }

    @Test
    public void forgetCredentialsThenLogOut() throws Exception {
        String me = newName("m");
        signupDirect(me, "secret1");
        loginAs(me, "secret1");
        popSetting settings = openSettings();
        // Removing the credentials stores empty strings rather than deleting the keys: with null
        // as the default, getString returns "" only if the keys are still present.
        settings.findViewById(R.id.action_remove_credential).performClick();
        idle();
        assertEquals("", prefs().getString("pref_username", null));
        assertEquals("", prefs().getString("pref_password", null));

        // Logging out ends the app, which the test setup raises as ExitException from within the
        // click.
        assertThrows(ExitException.class, () -> settings.findViewById(R.id.action_logout).performClick());
    }

    @Test
    public void changePassword() throws Exception {
        String me = newName("m");
        signupDirect(me, "secret1");
        loginAs(me, "secret1");
        openSettings().findViewById(R.id.action_change_password).performClick();
        idle();
        popChangePassword pop = findShown(popChangePassword.class);
        TextView old = pop.findViewById(R.id.edit1), nw = pop.findViewById(R.id.edit2), again = pop.findViewById(R.id.edit3);
        View save = pop.findViewById(R.id.btn);
        // The checks are tried in this order: a mismatched new pair, a new password equal to the
        // old one, a wrong old password, and finally a valid change.
        old.setText("secret1"); nw.setText("secret2"); again.setText("secret3");
        save.performClick();
        idle();
        // The first two messages are asserted right after idle, whereas the wrong-old-password
        // message below is waited for with waitUntil.
        assertNotNull(findText("The pair of your new passowrds does not match."));
        nw.setText("secret1"); again.setText("secret1");
        save.performClick();
        idle();
        assertNotNull(findText("It looks like your new password is the same to the old one."));
        nw.setText("secret2");
        old.setText("wrong99"); again.setText("secret2");
        save.performClick();
        waitUntil("unmatch", () -> findText("Your old password does not match with the one of your account.") != null);
        // new String[1] is a session with no cookie; the new password still fails to log in, so
        // the rejected attempt changed nothing.
        assertEquals("Login_Invalid_Password_Username", post(new String[1], "apiout/aa", "name", me, "psd", "secret2"));

        old.setText("secret1");
        save.performClick();
        waitUntil("success view", () -> findText("Your password has been changed.") != null);
        // On success the save button is hidden.
        assertEquals(View.GONE, save.getVisibility());
        assertEquals("Login_Success", post(new String[1], "apiout/aa", "name", me, "psd", "secret2"));
    }

    @Test
    public void feedback() throws Exception {
        String me = newName("m");
        signupDirect(me, "secret1");
        loginAs(me, "secret1");
        openSettings().findViewById(R.id.action_feedback).performClick();
        idle();
        popReport report = findShown(popReport.class);
        // popReport also serves as the feedback form, headed "Contact Us" here and answering with
        // its own thanks text.
        assertTrue(texts(report, new ArrayList<>()).contains("Contact Us"));
        ((TextView) report.findViewById(R.id.edittext)).setText("Please add a dark theme.");
        report.findViewById(R.id.btn).performClick();
        waitUntil("thanks", () -> findText("Thanks for contacting us! Your message is saved. We will touch it as soon as possible.") != null);
    }

    @Test
    public void notificationSound() throws Exception {
        for (String sound : LocationOptions.getSounds()) {
            int res = LocationOptions.getSoundResId(sound);
            if (res != 0) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + res), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the app creates is collected, so the test can count plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String me = newName("m");
        signupDirect(me, "secret1");
        loginAs(me, "secret1");
        exSpinner spinner = (exSpinner) ((ViewGroup) openSettings().findViewById(R.id.action_notification_sound)).getChildAt(1);
        idle();
        // Opening the settings and the spinner's first selection must play nothing.
        assertTrue(players.isEmpty());

        int pos = -1;
        // The last match wins; if "sound3" is absent, pos stays -1.
        for (int i = 0; i < spinner.getCount(); i++) if ("sound3".equals(spinner.getItemAtPosition(i))) pos = i;
        spinner.setSelection(pos, false);
        idle();
        assertEquals("sound3", prefs().getString("pref_notification_sound", null));
        // Choosing a sound both saves it and plays exactly one preview: a single player, sourced
        // from R.raw.sound3 and started.
        assertEquals(1, players.size());
        assertEquals(R.raw.sound3, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void deleteAccount() throws Exception {
        String me = newName("m");
        signupDirect(me, "secret1");
        loginAs(me, "secret1");
        openSettings().findViewById(R.id.action_delete_account).performClick();
        idle();
        // Confirms the deletion dialog.
        findText("Proceed").performClick();
        // The condition never holds, so the wait can end only when the app exits; the test expects
        // that ExitException to come out of waitUntil.
        assertThrows(ExitException.class, () -> waitUntil("the app to end", () -> false));
        // Logging in with a fresh session now reports that the user does not exist.
        assertEquals("Login_User_Not_Exist", post(new String[1], "apiout/aa", "name", me, "psd", "secret1"));
        assertEquals("", prefs().getString("pref_username", null));
    }
}
