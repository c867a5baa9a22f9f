package com.torleza;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinerio.Popups.popUser;
import com.prinerio.components.compMe;
import com.prinerio.components.compSearch;
import com.prinerio.templates.tSearcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Search tab (advanced search, search by name, opening a result). */
public class SearchTest extends AppTestBase {
    /** Logs in as a new user through the launcher's saved credentials and opens the Search tab. */
    private compSearch openSearch(String me) throws Exception {
        signupDirect(me, "secret1");
        launchLoggedIn(me, "secret1");
        findText("Search").performClick();
        // The tab's contents appear only after the click has been handled, so the test polls for
        // the Advanced label before looking up the compSearch.
        waitUntil("the search tabs", () -> findText("Advanced") != null);
        return findShown(compSearch.class);
    }

    /** A user with the given profile (age, type, gender, sexuality indexes; country, state, city codes). */
    private static String[] user(String name, String age, String type, String gender, String sex, String country,
                                 String state, String city, boolean icon) throws Exception {
        // The value signupDirect returns is what post and upload take to act as this account in
        // the profile calls below.
        String[] c = signupDirect(name, "secret1");
        post(c, "apiin/ab", "age", age);
        post(c, "apiin/ac", "type", type);
        post(c, "apiin/ad", "gender", gender);
        post(c, "apiin/ae", "sex", sex);
        post(c, "apiin/ai", "country", country, "state", state, "city", city);
        // A PNG icon is uploaded only when icon is set, and the call must answer "true". This is
        // what lets the photo checkbox in the advanced search tell these users apart.
        if (icon) assertEquals("true", upload(c, "apiin/de", null, PNG));
        return c;
    }

    private static void pick(Spinner s, String value) {
        // The scan starts at index 1, so the first entry is never picked. After setSelection,
        // idle() lets the selection listener run so that dependent spinners are refilled before
        // the next step. A value that is missing fails the test.
        for (int i = 1; i < s.getAdapter().getCount(); i++)
            if (value.equals(s.getAdapter().getItem(i))) { s.setSelection(i); idle(); return; }
        fail("no " + value + " in spinner");
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Sends a down/up touch pair at (5,5), 50 ms apart and sharing one down time t, so the
        // view goes through its touch handling instead of performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private static tSearcher row(ViewGroup box, String name) {
        // Only direct children are scanned, and children that are not tSearcher, such as the
        // no-record text, are skipped. The method gives null when no row has the name.
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof tSearcher && name.equals(((tSearcher) box.getChildAt(i)).getUsername()))
                return (tSearcher) box.getChildAt(i);
        return null;
    }

    /** Taps the button and waits until the results box has been refilled. */
    private static void search(View button, ViewGroup box) {
        // The marker is an extra child added before the click. Refilling the box removes it, so a
        // marker with no parent shows that new results were laid out.
        box.addView(new View(box.getContext()));
        View marker = box.getChildAt(box.getChildCount() - 1);
        button.performClick();
        waitUntil("the results", () -> marker.getParent() == null);
    }

    @Test
    public void advancedSearchFiltersByEveryFieldAndListsMatches() throws Exception {
        String me = newName("adv");
        String hit = newName("hit"), noIcon = newName("noicon"), old = newName("old");
        // hit matches every filter, noIcon differs from it only in having no icon, and old differs
        // only in age 50. Each exclusion can therefore come from just one filter.
        user(hit, "33", "1", "2", "3", "US", "US-NY", "US-NY-2", true);
        user(noIcon, "33", "1", "2", "3", "US", "US-NY", "US-NY-2", false);
        user(old, "50", "1", "2", "3", "US", "US-NY", "US-NY-2", true);
        compSearch s = openSearch(me);

        // the "to" list holds the ages above "from" and keeps its choice while still in range
        Spinner from = s.findViewById(R.id.search_age_from), to = s.findViewById(R.id.search_age_to);
        // Choosing 30 makes the "to" list start at 31 (item 1). Choosing 35 and then raising
        // "from" to 32 shifts the list to start at 33, and 35 stays selected because it is still
        // in range.
        pick(from, "30");
        assertEquals("31", to.getAdapter().getItem(1));
        pick(to, "35");
        pick(from, "32");
        assertEquals("33", to.getAdapter().getItem(1));
        assertEquals("35", to.getSelectedItem());

        pick(s.findViewById(R.id.search_type), "Couple");
        pick(s.findViewById(R.id.search_gender), "Transgender");
        pick(s.findViewById(R.id.search_sexualiy), "Bisexual");
        // country -> state -> city lists follow each other
        Spinner state = s.findViewById(R.id.search_state), city = s.findViewById(R.id.search_city);
        pick(s.findViewById(R.id.search_country), "United States");
        assertEquals("California", state.getAdapter().getItem(2));
        pick(state, "New York");
        assertEquals("New York City", city.getAdapter().getItem(2));
        pick(city, "Buffalo");
        ((CheckBox) s.findViewById(R.id.search_photo)).setChecked(true);

        ViewGroup box = s.findViewById(R.id.box_advanced);
        search(s.findViewById(R.id.search_btn_advanced), box);
        tSearcher r = row(box, hit);
        assertNotNull("match listed", r);
        assertNull("without icon left out", row(box, noIcon));
        assertNull("out of age range left out", row(box, old));
        // The row's texts are gathered into the new list in the order texts returns them. The last
        // one must be the log-in line.
        List<String> t = texts(r, new ArrayList<>());
        // The profile line joins type, age, gender and sexuality with slashes. The location line
        // runs city, state and country.
        assertTrue(t.toString(), t.contains("Couple/33/Transgender/Bisexual"));
        assertTrue(t.toString(), t.contains("Buffalo, New York, United States"));
        // The log-in line must end in a four-digit year and an HH:mm:ss time.
        assertTrue(t.toString(), t.get(t.size() - 1).matches("Last Login on .+ \\d{4} \\d\\d:\\d\\d:\\d\\d"));
        ImageView icon = r.findViewById(R.id.user_icon);
        // The icon is loaded after the row appears, so the test waits until the image view holds a
        // BitmapDrawable.
        waitUntil("the user's icon", () -> icon.getDrawable() instanceof BitmapDrawable);

        // nobody in Albany: the no-record row
        pick(city, "Albany");
        search(s.findViewById(R.id.search_btn_advanced), box);
        // The no-record row replaces all results, so the box has exactly one child.
        assertEquals(1, box.getChildCount());
        assertEquals("No record found.", ((TextView) box.getChildAt(0)).getText().toString());
    }

    @Test
    public void searchByExactNameOrPart() throws Exception {
        String me = newName("byname");
        String other = newName("byname");
        signupDirect(other, "secret1");
        compSearch s = openSearch(me);
        tap(findText("Name"));
        EditText name = s.findViewById(R.id.search_name);
        View button = s.findViewById(R.id.search_btn_name);
        ViewGroup box = s.findViewById(R.id.box_user);
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.invalid_username);

        // exact: an invalid name shows the error and sends nothing
        name.setText("Ab cd");
        button.performClick();
        idle();
        // The empty box shows that no results were added.
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertEquals(0, box.getChildCount());

        // The spaces around the name must be ignored, since the single row found is other.
        name.setText(" " + other + " ");
        search(button, box);
        assertEquals(1, box.getChildCount());
        assertEquals(other, ((tSearcher) box.getChildAt(0)).getUsername());

        // other followed by "x" names no account, so the exact search finds nothing.
        name.setText(other + "x");
        search(button, box);
        assertEquals("No record found.", ((TextView) box.getChildAt(0)).getText().toString());

        // part: 4 characters or more
        ((RadioButton) s.findViewById(R.id.search_radioBtn2)).setChecked(true);
        // Clears the earlier invalid-name toast, so the next assertion can only pass on a new
        // toast.
        ShadowToast.reset();
        // "byn" has 3 characters, one below the minimum for a search by part.
        name.setText("byn");
        button.performClick();
        idle();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        // Both accounts are expected to match this 6-character prefix of me.
        name.setText(me.substring(0, 6));
        search(button, box);
        assertNotNull(row(box, me));
        assertNotNull(row(box, other));
    }

    @Test
    public void tapOnResultOpensProfile() throws Exception {
        String me = newName("tap"), other = newName("tap");
        signupDirect(other, "secret1");
        compSearch s = openSearch(me);
        tap(findText("Name"));
        ((RadioButton) s.findViewById(R.id.search_radioBtn2)).setChecked(true);
        ((EditText) s.findViewById(R.id.search_name)).setText("tapuser");
        ViewGroup box = s.findViewById(R.id.box_user);
        search(s.findViewById(R.id.search_btn_name), box);

        // Another user's row opens a popUser whose name field shows the username with its first
        // letter upper-cased.
        row(box, other).performClick();
        idle();
        popUser pop = findShown(popUser.class);
        assertNotNull("the user's profile pops up", pop);
        assertEquals(other.substring(0, 1).toUpperCase() + other.substring(1),
                ((TextView) pop.findViewById(R.id.user_name)).getText().toString());
        pop.findViewById(R.id.btn_back).performClick();
        idle();

        // One's own row hides the search tab and shows the compMe screen instead of a popup.
        row(box, me).performClick();
        idle();
        assertEquals(View.GONE, s.getVisibility());
        assertEquals(View.VISIBLE, findShown(compMe.class).getVisibility());
    }
}
