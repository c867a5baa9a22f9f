package com.torleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prinerio.StApplication;
import com.prinerio.components.compMain;
import com.prinerio.util.FileStorage;
import com.prinerio.widgets.exButtonRotator;
import com.prinerio.widgets.exViewFlipper;
import com.torleza.fragments.LauncherFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start, sign up, log in, auto log-in, password reset, leave and logout. */
public class AuthTest extends AppTestBase {

    /**
     * Walks the windows from the last one down and returns the first shown match, so a view in an
     * open popup wins over one with the same id underneath.
     */
    private static View view(int id) {
        for (int i = rootViews().size() - 1; i >= 0; i--) {
            View v = rootViews().get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    private static void click(int id) {
        View v = view(id);
        assertNotNull("no shown view " + id, v);
        // performClick returns false when no click listener is attached, so this also checks that
        // the view reacts to taps.
        assertTrue(v.performClick());
        idle();
    }

    private static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private static boolean shown(int id) {
        return view(id) != null;
    }

    /**
     * True only when a compMain exists in some window and is itself shown, not merely attached.
     */
    private static boolean inside() {
        compMain main = findShown(compMain.class);
        return main != null && main.isShown();
    }

    private static void saveCredentials(String name, String psd) {
        // Uses the same two preference keys the launcher reads for its automatic log-in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_username", name).putString("pref_password", psd).commit();
    }

    private static String textOf(int id) {
        TextView t = (TextView) view(id);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void startShowsLauncherControls() {
        launch();
        // rootFrag holding a LauncherFragment is the launcher screen the app starts on.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.rootFrag) instanceof LauncherFragment);
        assertTrue(shown(R.id.btn_signup));
        assertTrue(shown(R.id.txt_login));
        assertFalse(inside());
    }

    @Test
    public void startLogsInWithSavedCredentials() throws Exception {
        String name = newName("auto");
        signupDirect(name, "secret1");
        saveCredentials(name, "secret1");
        launch();
        waitUntil("inside screen", AuthTest::inside);
        // The sign-up button belongs to the launcher, so it must be gone once the app is inside.
        assertFalse(shown(R.id.btn_signup));
    }

    @Test
    public void signupWizardCreatesAccountAndLogsIn() throws Exception {
        String taken = newName("taken");
        signupDirect(taken, "secret1");
        launch();
        click(R.id.btn_signup);
        click(R.id.btn_yes);
        click(R.id.btn_basic);
        // the name is checked with the server when its field loses focus
        EditText nameField = (EditText) view(R.id.signup_username);
        nameField.requestFocus();
        nameField.setText(taken);
        view(R.id.signup_psd).requestFocus();
        waitUntil("taken-name error", () -> shown(R.id.error_name));
        // The account made above holds this name, so the server reports it as in use.
        assertEquals(activity.getString(R.string.Signup_Username_In_Use), textOf(R.id.error_name));

        String name = newName("wiz");
        nameField.requestFocus();
        nameField.setText(name);
        view(R.id.signup_psd).requestFocus();
        type(R.id.signup_psd, "secret1");
        type(R.id.signup_psd_again, "secret1");
        // The wizard's steps follow; only the appearance and look-for fields get text, and both
        // are checked on the server below.
        click(R.id.btn_account);
        type(R.id.edit_appearance, "tall and calm");
        click(R.id.btn_appearance);
        click(R.id.btn_personality);
        click(R.id.btn_education);
        click(R.id.btn_work);
        click(R.id.btn_interest);
        type(R.id.edit_look4, "a friend");
        click(R.id.btn_look);
        click(R.id.btn_other);
        waitUntil("inside screen", AuthTest::inside);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(name, prefs.getString("pref_username", ""));
        String[] cookie = new String[1];
        // The app saved the name, and the backend accepts the chosen password for it.
        assertEquals("Login_Success", post(cookie, "apiout/aa", "name", name, "psd", "secret1"));
        // apiin/aa returns the profile as JSON, which must contain the two texts typed in the
        // wizard.
        String profile = post(cookie, "apiin/aa");
        assertTrue(profile, profile.contains("\"Appearance\":\"tall and calm\"") && profile.contains("\"Lookfor\":\"a friend\""));
    }

    @Test
    public void loginChecksInputShowsServerErrorAndRemembers() throws Exception {
        String name = newName("login");
        signupDirect(name, "secret1");
        launch();
        click(R.id.txt_login);
        // turning the phone recreates the activity on the log-in page; the log-in below must still get inside
        controller.recreate();
        activity = controller.get();
        idle();

        type(R.id.edit_name, "Bad Name!");
        type(R.id.edit_psd, "secret1");
        click(R.id.btn);
        // A name with a space and an exclamation mark is rejected on the screen.
        assertEquals(activity.getString(R.string.invalid_username), textOf(R.id.error_name));

        // an invalid password stops on the screen, nothing is sent
        type(R.id.edit_name, name);
        type(R.id.edit_psd, "bad");
        click(R.id.btn);
        assertTrue(shown(R.id.error_psd));
        // The button is not rotating, which shows that no request was started for this too-short
        // password.
        assertFalse(((exButtonRotator) view(R.id.btn)).isRotating());

        type(R.id.edit_psd, "wrong99");
        click(R.id.btn);
        waitUntil("server error", () -> shown(R.id.error_result));
        // The wrong password gets through the local checks, so this text comes back from the
        // server.
        assertEquals("The passowrd/username is incorrect. Do you forget it?", textOf(R.id.error_result));

        type(R.id.edit_psd, "secret1");
        ((CheckBox) view(R.id.chk)).setChecked(true);
        click(R.id.btn);
        waitUntil("inside screen", AuthTest::inside);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(name, prefs.getString("pref_username", ""));
        assertEquals("secret1", prefs.getString("pref_password", ""));
    }

    @Test
    public void loginAfterTheProcessEndedOnTheLoginPageGetsInside() throws Exception {
        String name = newName("revive");
        signupDirect(name, "secret1");
        launch();
        click(R.id.txt_login);
        // the system ends the process behind the log-in page and restores the page in a new one
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        // Clears the static backend address as a fresh process would, so the restored page has to
        // find the backend again.
        StApplication.backendUrl = "";
        // Restores the activity from the saved bundle alone, as the system does for a new process.
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        idle();

        type(R.id.edit_name, name);
        type(R.id.edit_psd, "secret1");
        click(R.id.btn);
        waitUntil("inside screen", AuthTest::inside);
    }

    /** A new account with the e-mail me@example.com, and its name typed on the reset page. */
    private String openResetPage(String prefix) throws Exception {
        String name = newName(prefix);
        signupDirect(name, "secret1");
        backend.setEmail(name, "me@example.com");
        launch();
        click(R.id.txt_login);
        click(R.id.tip_forget);
        type(R.id.edit_username, name);
        return name;
    }

    @Test
    public void resetShowsNewPasswordOrServerError() throws Exception {
        String name = openResetPage("reset");
        type(R.id.edit_email, "other@example.com");
        click(R.id.btn1);
        waitUntil("server error", () -> shown(R.id.error3));
        assertEquals("The email you gave does not match with the one from your Google.", textOf(R.id.error3));

        // The address differs from the stored one only in case, and the reset still succeeds.
        type(R.id.edit_email, "Me@Example.com");
        click(R.id.btn1);
        waitUntil("new password", () -> shown(R.id.box2));
        String psd = textOf(R.id.text1);
        // The password shown on the page now logs in, so the reset changed it on the server.
        assertEquals("Login_Success", post(new String[1], "apiout/aa", "name", name, "psd", psd));
    }

    @Test
    public void resetAfterFiveFailuresReopensBlockedAndSendsNothing() throws Exception {
        String name = openResetPage("block");
        type(R.id.edit_email, "other@example.com");
        // Five mismatched addresses in a row, each waited on until its error shows.
        for (int i = 0; i < 5; i++) {
            click(R.id.btn1);
            waitUntil("failure " + i, () -> shown(R.id.error3));
        }
        // The block depends on the failure date that FileStorage keeps, so the test waits until it
        // is written.
        waitUntil("failure date stored", () -> !FileStorage.readText("retrieve_password_failure_date").isEmpty());
        activity.onBackPressed();
        idle();
        click(R.id.tip_forget);
        // Reopening the reset page after five failures shows the block message at once.
        assertNotNull(findText("Sorry, you have tried too many times. Please try again later."));

        type(R.id.edit_username, name);
        type(R.id.edit_email, "me@example.com");
        view(R.id.btn1).performClick();
        // Gives any reply half a second to arrive; the new-password box must stay hidden.
        settle(500);
        assertFalse(shown(R.id.box2));
        // The old password still works, so no reset reached the server.
        assertEquals("Login_Success", post(new String[1], "apiout/aa", "name", name, "psd", "secret1"));
    }

    @Test
    public void backWithNothingLeftAsksAndYesEndsApp() {
        launch();
        click(R.id.txt_login);
        // The first back leaves the log-in page for the launcher and asks nothing.
        activity.onBackPressed();
        idle();
        assertTrue(shown(R.id.btn_signup));
        assertNull(findText("Leave Confirmation"));

        activity.onBackPressed();
        idle();
        assertNotNull(findText("Leave Confirmation"));
        // Yes calls System.exit(0), which ExitTrap turns into an ExitException carrying the
        // status.
        AppTestBase.ExitException exit = assertThrows(AppTestBase.ExitException.class, () -> findText("Yes").performClick());
        assertEquals(0, exit.status);
    }

    @Test
    public void goneProfileLogsOutToLauncher() throws Exception {
        String name = newName("gone");
        String[] cookie = signupDirect(name, "secret1");
        saveCredentials(name, "secret1");
        launch();
        waitUntil("inside screen", AuthTest::inside);
        // The account behind the running session is changed on the server through apiin/db, so the
        // next profile load fails.
        post(cookie, "apiin/db");
        findText("Profile").performClick();
        waitUntil("launcher", () -> shown(R.id.btn_signup));
        assertFalse(inside());
    }
}
