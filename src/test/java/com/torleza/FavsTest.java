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
import com.prinerio.templates.tLiker;
import com.prinerio.util.UserCache;
import com.prinerio.widgets.exFavLikeds;
import com.prinerio.widgets.exFavLikers;
import com.prinerio.widgets.exFavMutual;
import com.prinerio.widgets.exTabs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Issue 9: the Favs tab's three lists, their paging, and a row opening the user's profile. */
public class FavsTest extends AppTestBase {

    /** Logs in through the launcher with saved credentials and opens the Favs tab by its nav. */
    private compFavs openFavs(String me, String psd, String lastLiked, int likers) {
        launchLoggedIn(me, psd);
        // The lists come from the caches that log-in fills from apiin/bo and apiin/bn.
        waitUntil("log-in and the like caches", () -> findText("Favs") != null
                && UserCache.isRecentViewer(lastLiked)
                && UserCache.getUnseenLikers(new ArrayList<>()).size() == likers);
        findText("Favs").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return findShown(compFavs.class);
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
    public void favsTabShowsItsThreeListsAndPages() throws Exception {
        String psd = "secret1", me = newName("fav");
        String[] mine = signupDirect(me, psd);
        List<String> liked = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            String other = newName("lkd");
            signupDirect(other, psd);
            post(mine, "apiin/bu", "name", other);
            liked.add(other);
        }
        // One user I liked likes me back (the mutual like); one more likes me only.
        String mutual = liked.get(3), liker = newName("lkr");
        post(signupDirect(liker, psd), "apiin/bu", "name", me);
        String[] back = new String[1];
        post(back, "apiout/aa", "name", mutual, "psd", psd);
        post(back, "apiin/bu", "name", me);

        compFavs favs = openFavs(me, psd, liked.get(10), 2);
        exTabs tabs = (exTabs) favs.getChildAt(0);
        // First tab ("Who Liked Me" in the code) lists the users from apiin/bo, ten names at a time.
        exFavLikeds first = findShown(exFavLikeds.class);
        waitUntil("first page", () -> first.getAdapter() != null && rowNames(first).size() == 10);
        assertTrue(liked.containsAll(rowNames(first)));
        flingUpAtBottom(first);
        waitUntil("second page", () -> rowNames(first).size() == 11);
        assertTrue(rowNames(first).containsAll(liked));

        tapTab(tabs, "Who I Liked");
        exFavLikers second = findShown(exFavLikers.class);
        waitUntil("likers list", () -> second.getAdapter() != null && rowNames(second).size() == 2);
        assertTrue(rowNames(second).contains(liker) && rowNames(second).contains(mutual));
        assertEquals(View.VISIBLE, second.getVisibility());

        tapTab(tabs, "Mutual Like");
        exFavMutual third = findShown(exFavMutual.class);
        waitUntil("mutual list", () -> third.getAdapter() != null && rowNames(third).size() == 1);
        assertEquals(List.of(mutual), rowNames(third));
    }

    @Test
    public void tapOnARowOpensThatUsersProfile() throws Exception {
        String psd = "secret1", me = newName("fav"), other = newName("row");
        signupDirect(other, psd);
        post(signupDirect(me, psd), "apiin/bu", "name", other);

        openFavs(me, psd, other, 0);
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
