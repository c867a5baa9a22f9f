package com.torleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinerio.Popups.popUser;
import com.prinerio.components.compFavs;
import com.prinerio.components.compGallery;
import com.prinerio.templates.tLiker;
import com.prinerio.util.AppUtils;
import com.prinerio.util.UserCache;
import com.prinerio.widgets.exFavLikeds;
import com.prinerio.widgets.exFavLikers;
import com.prinerio.widgets.exFavMutual;
import com.prinerio.widgets.exTabs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;

/** The Favs tab's three lists, their paging, and a row opening the user's profile. */
public class FavsTest extends AppTestBase {

    /** Logs in through the launcher with saved credentials and waits for the like caches. */
    private void logIn(String me, String psd, String lastLiked, int likers) {
        launchLoggedIn(me, psd);
        // The lists come from the caches that log-in fills from apiin/bo and apiin/bn.
        waitUntil("log-in and the like caches", () -> findText("Favs") != null
                && UserCache.isLikedUser(lastLiked)
                && UserCache.getUnseenLikers(new ArrayList<>()).size() == likers);
    }

    /** Opens the Favs tab by its nav. */
    private compFavs openFavs() {
        findText("Favs").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return findShown(compFavs.class);
    }

    /** The names in a JSON array reply. */
    private static Set<String> names(String reply) throws Exception {
        Set<String> names = new HashSet<>();
        JSONArray a = new JSONArray(reply);
        for (int i = 0; i < a.length(); i++) names.add(a.getString(i));
        return names;
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) names.add(((com.prinerio.model.Liker) item).name);
        }
        return names;
    }

    /** A tap on a tab as exTabs reads it: down and up at the same spot. */
    private static void tapTab(exTabs tabs, String title) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            if (!title.contentEquals(tab.getText())) continue;
            long t = SystemClock.uptimeMillis();
            tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            return;
        }
        throw new AssertionError("no tab " + title);
    }

    /** An upward fling over the list, after scrolling it to its last row. */
    private static void flingUpAtBottom(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 100, 0));
    }

    @Test
    public void favsTabShowsItsThreeListsAndKeepsTheLikes() throws Exception {
        String psd = "secret1", me = newName("fav");
        String[] mine = signupDirect(me, psd);
        List<String> liked = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            String other = newName("lkd");
            signupDirect(other, psd);
            post(mine, "apiin/bu", "name", other);
            liked.add(other);
        }
        // Two users like me; I like one of them back from the profile her gallery card opens,
        // which puts her record in UserCache, so the lists mix cached and fetched users.
        String liker = newName("lkr"), mutual = newName("mut");
        post(signupDirect(liker, psd), "apiin/bu", "name", me);
        String[] m = signupDirect(mutual, psd);
        post(m, "apiin/bu", "name", me);
        upload(m, "apiin/dc", "hello", PNG);
        logIn(me, psd, liked.get(10), 2);
        compGallery gallery = findShown(compGallery.class);
        waitUntil("her card on top of the gallery", () -> {
            gallery.setSelection(0);
            return findText(AppUtils.capitalize(mutual)) != null;
        });
        findText(AppUtils.capitalize(mutual)).performClick();
        idle();
        popUser pop = findShown(popUser.class);
        waitUntil("her profile", () -> "25".contentEquals(((TextView) pop.findViewById(com.prinerio.R.id.user_age)).getText()));
        pop.findViewById(com.prinerio.R.id.btn_like).performClick();
        pop.findViewById(com.prinerio.R.id.btn_back).performClick();
        idle();
        liked.add(mutual);

        compFavs favs = openFavs();
        exTabs tabs = (exTabs) favs.getChildAt(0);
        // The first tab, "Who Liked Me", lists the users who like me (apiin/bn).
        exFavLikers first = findShown(exFavLikers.class);
        waitUntil("likers list", () -> first.getAdapter() != null && rowNames(first).size() == 2);
        assertEquals(Set.of(liker, mutual), new HashSet<>(rowNames(first)));

        tapTab(tabs, "Mutual Like");
        exFavMutual third = findShown(exFavMutual.class);
        waitUntil("mutual list", () -> third.getAdapter() != null && rowNames(third).size() == 1);
        assertEquals(List.of(mutual), rowNames(third));

        // "Who I Liked" lists the users I liked (apiin/bo), ten names at a time.
        tapTab(tabs, "Who I Liked");
        exFavLikeds second = findShown(exFavLikeds.class);
        assertEquals(View.VISIBLE, second.getVisibility());
        waitUntil("first page", () -> second.getAdapter() != null && rowNames(second).size() == 10);
        assertTrue(liked.containsAll(rowNames(second)));
        flingUpAtBottom(second);
        waitUntil("second page", () -> rowNames(second).size() == 12);
        assertTrue(rowNames(second).containsAll(liked));

        // Opening the lists removed no like on the backend.
        settle(500);
        String[] check = new String[1];
        post(check, "apiout/aa", "name", me, "psd", psd);
        assertEquals(new HashSet<>(liked), names(post(check, "apiin/bo")));
        assertEquals(Set.of(liker, mutual), names(post(check, "apiin/bn")));
    }

    @Test
    public void tapOnARowOpensThatUsersProfile() throws Exception {
        String psd = "secret1", me = newName("fav"), other = newName("row");
        signupDirect(other, psd);
        post(signupDirect(me, psd), "apiin/bu", "name", other);

        logIn(me, psd, other, 0);
        tapTab((exTabs) openFavs().getChildAt(0), "Who I Liked");
        exFavLikeds list = findShown(exFavLikeds.class);
        waitUntil("row", () -> list.getAdapter() != null && rowNames(list).size() == 1);
        ((tLiker) list.getChildAt(0)).performClick();
        idle();
        popUser pop = findShown(popUser.class);
        assertNotNull("profile popup", pop);
        TextView name = pop.findViewById(com.prinerio.R.id.user_name), age = pop.findViewById(com.prinerio.R.id.user_age);
        assertEquals(other, name.getText().toString().toLowerCase());
        waitUntil("profile of " + other, () -> "25".contentEquals(age.getText()));
    }
}
