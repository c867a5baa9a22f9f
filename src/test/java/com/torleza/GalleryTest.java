/*
 * Robolectric UI tests that seed a test backend directly, through the base class's signup, post
 * and upload helpers, and then drive the app as a user would. Each test creates fresh users and
 * data, starts the app logged in, waits for the gallery's first page and acts through clicks and
 * synthetic touch events. Paging is done by scrolling a list to its last row and flinging up from
 * a point no clickable view covers, then polling until more rows or the "No more items" footer
 * appear. Assertions check both view state and what the backend stored. The last test points
 * StApplication.backendUrl at an unreachable address and back to force a failed first load.
 */
package com.torleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinerio.Popups.popGalleryComments;
import com.prinerio.Popups.popGalleryLikers;
import com.prinerio.Popups.popPhotoZoom;
import com.prinerio.Popups.popUser;
import com.prinerio.StApplication;
import com.prinerio.component.ViewComponent;
import com.prinerio.components.compGallery;
import com.prinerio.components.compMain;
import com.prinerio.components.compMe;
import com.prinerio.model.Comment;
import com.prinerio.model.GalleryItemData;
import com.prinerio.model.Liker;
import com.prinerio.templates.tGalleryItem;
import com.prinerio.templates.tLiker;
import com.prinerio.util.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The inside screen (bottom tabs, new-inbox count on entry) and the photo gallery (feed and
 * paging, like/unlike, likers, comments, zoom, author's profile). Photos are uploaded through the
 * backend's apiin/dc with real PNG bytes; the user logs in through the launcher's saved credentials.
 */
public class GalleryTest extends AppTestBase {
    /**
     * Password shared by every user these tests sign up.
     */
    private static final String PSD = "secret1";

    /** Uploads a public photo through apiin/dc (multipart) and returns its id. */
    private static int upload(String[] cookie, String desc) throws Exception {
        // The upload reply is a JSON object whose fID field holds the new photo's id; a reply
        // without that field throws JSONException and fails the test.
        return new JSONObject(upload(cookie, "apiin/dc", desc, PNG)).getInt("fID");
    }

    /** Saves the credentials the launcher logs in with, starts the app and waits for the gallery's first page. */
    private compGallery enter(String name) {
        launchLoggedIn(name, PSD);
        // The wait ends once the gallery has an adapter and either some data rows or the end
        // footer, so a user with an empty feed still gets in.
        waitUntil("gallery rows", () -> {
            compGallery g = findShown(compGallery.class);
            return g != null && g.getAdapter() != null && (rows(g) > 0 || endShown(g));
        });
        return findShown(compGallery.class);
    }

    /** A finger's upward fling over the list, starting at the given height. */
    private static void flingUp(View list, float y0) {
        long t = SystemClock.uptimeMillis();
        // The finger ends at a fifth of its start height, for example 500, then 300, then 100,
        // within 20 ms, a move fast enough to read as a fling; it runs down the list's horizontal
        // centre.
        float x = list.getWidth() / 2f, y1 = y0 * 0.2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y1, 0));
        // Lets the handlers posted by the gesture run before the caller checks the list.
        idle();
    }

    /** Whether a touch at (x, y) lands on a view that takes clicks: that view keeps the gesture from the list. */
    private static boolean takesClick(ViewGroup g, float x, float y) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // Bounds are the child's left, top, right and bottom in the parent's coordinates, with
            // right and bottom exclusive; invisible and gone children are skipped.
            if (c.getVisibility() != View.VISIBLE || x < c.getLeft() || x >= c.getRight() || y < c.getTop() || y >= c.getBottom()) continue;
            // Nested groups are searched with the point shifted into the child's own frame: x =
            // 120 over a child whose left is 100 becomes 20. A group counts only if it is
            // clickable itself or a descendant under the point is.
            if (c.isClickable() || c instanceof ViewGroup && takesClick((ViewGroup) c, x - c.getLeft(), y - c.getTop())) return true;
        }
        return false;
    }

    /** Data rows of a list (header and footer rows left out). */
    private static int rows(ListView list) {
        // getCount includes header and footer views: ten photos plus a loading footer gives 11 - 0
        // - 1 = 10.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Scrolls the list to its last row and flings up there: the user asks for the next page. The
     * finger starts on a spot that takes no click (exListView's gesture detector is a touch
     * listener, so a row or part that takes clicks keeps the gesture from it).
     */
    private static void nextPage(ListView list) {
        // The last index includes any footer, so the list scrolls fully to its bottom.
        list.setSelection(list.getCount() - 1);
        idle();
        // Starts at the bottom pixel row and moves up along the centre line until the point lies
        // on nothing clickable.
        int y = list.getHeight() - 1;
        while (takesClick(list, list.getWidth() / 2f, y)) y--;
        flingUp(list, y);
    }

    private static boolean endShown(ListView list) {
        // Only a list with exactly one footer can be at its end; the footer is taken from the
        // adapter's last position and must be a TextView reading "No more items", so a loader
        // footer does not count.
        if (list.getFooterViewsCount() != 1) return false;
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        return footer instanceof TextView && "No more items".contentEquals(((TextView) footer).getText());
    }

    /** The on-screen card at the given position. */
    private static tGalleryItem card(ListView list, int position) {
        list.setSelection(position);
        idle();
        // Child indices count from the first visible position: with position 3 selected and
        // position 2 first on screen, the card is child 1.
        return (tGalleryItem) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void insideTabsAndNewInboxCount() throws Exception {
        String me = newName("ins"), other = newName("snd");
        signupDirect(me, PSD);
        String[] o = signupDirect(other, PSD);
        // The apiin/bk reply is an array whose first object carries the sent message's ID; that id
        // is stored below as the last seen one, so only the two later messages count as new.
        int seen = new JSONArray(post(o, "apiin/bk", "receiver", me, "msg", "the one already seen", "photo", ""))
                .getJSONObject(0).getInt("ID");
        post(o, "apiin/bk", "receiver", me, "msg", "a first new message", "photo", "");
        post(o, "apiin/bk", "receiver", me, "msg", "a second new message", "photo", "");
        // Written before the app starts, so the count the app shows on entry is measured against
        // this id; the toast then reports 2.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "last_msg_id.txt").toPath(),
                String.valueOf(seen).getBytes(StandardCharsets.UTF_8));
        enter(me);
        waitUntil("new message toast", () -> "You have 2 new inbox messages.".equals(ShadowToast.getTextOfLatestToast()));
        compMain main = compMain.getInstance();
        // The first child holds one component per tab and the second the nav bar, in the same
        // order, so content child i pairs with nav i.
        ViewGroup content = (ViewGroup) main.getChildAt(0), navs = (ViewGroup) main.getChildAt(1);
        TextView inboxNav = (TextView) navs.getChildAt(2);
        assertEquals("Message", inboxNav.getText().toString());
        // Drawables are separate instances, so icons are compared by their constant state; on
        // entry the Message nav shows the unread-mail icon.
        assertEquals(activity.getDrawable(R.drawable.ic_mail_idle_notification).getConstantState(),
                inboxNav.getCompoundDrawables()[1].getConstantState());

        // Gallery comes last so the loop ends on the start tab; after each click exactly one
        // component must be visible and only its nav bold.
        String[] tabs = {"Favs", "Message", "Search", "Profile", "Gallery"};
        for (String tab : tabs) {
            findText(tab).performClick();
            idle();
            for (int i = 0; i < content.getChildCount(); i++) {
                ViewComponent c = (ViewComponent) content.getChildAt(i);
                TextView nav = (TextView) navs.getChildAt(i);
                boolean selected = c.getCompName().equals(tab);
                assertEquals(tab + ": " + c.getCompName(), selected ? View.VISIBLE : View.GONE, c.getViewVisibility());
                assertEquals(selected, nav.getTypeface().getStyle() == Typeface.BOLD);
            }
        }
        // Having visited the Message tab, its nav is back to the idle icon.
        assertEquals(activity.getDrawable(R.drawable.ic_mail_idle).getConstantState(),
                inboxNav.getCompoundDrawables()[1].getConstantState());
    }

    @Test
    public void galleryFeedPagesToTheEnd() throws Exception {
        String me = newName("gal"), fan = newName("fan");
        String[] mine = signupDirect(me, PSD), f = signupDirect(fan, PSD);
        List<Integer> ids = new ArrayList<>();
        // Inserting at the front keeps ids newest first, matching the feed: ids.get(0) is "photo
        // number 11".
        for (int i = 0; i < 12; i++) ids.add(0, upload(mine, "photo number " + i));
        post(f, "apiin/bb", "id", "" + ids.get(0));
        post(f, "apiin/bp", "id", "" + ids.get(0), "desc", "what a lovely photo");
        compGallery g = enter(me);
        assertEquals(10, rows(g));
        // The top card's texts are the description, the capitalized author, then the like and
        // comment counts, both 1 from the fan's apiin/bb like and apiin/bp comment.
        assertEquals(Arrays.asList("photo number 11", AppUtils.capitalize(me), "1", "1"), texts(card(g, 0), new ArrayList<>()));

        // At most 50 pages keeps the loop finite if the end footer never shows; each round waits
        // for more rows or the footer.
        for (int page = 0; page < 50 && !endShown(g); page++) {
            int before = rows(g);
            nextPage(g);
            waitUntil("next page", () -> rows(g) > before || endShown(g));
        }
        assertTrue(endShown(g));
        // At least twelve because the feed may also hold other users' photos; the twelve uploaded
        // here lead it, newest first.
        assertTrue(rows(g) >= 12);
        for (int i = 0; i < 12; i++) assertEquals(ids.get(i).intValue(), ((GalleryItemData) g.getItemAtPosition(i)).photoId);
        int all = rows(g);
        // A fling once the end is shown loads nothing more and leaves the footer.
        nextPage(g);
        idle();
        assertEquals(all, rows(g));
        assertTrue(endShown(g));
    }

    @Test
    public void likeAndUnlikeFromTheCard() throws Exception {
        String me = newName("lik"), owner = newName("own");
        String[] mine = signupDirect(me, PSD), o = signupDirect(owner, PSD);
        // The newer upload heads the feed, so it is card 0 and the already liked photo is card 1.
        int older = upload(o, "liked before"), newer = upload(o, "not liked yet");
        post(mine, "apiin/bb", "id", "" + older);
        compGallery g = enter(me);

        tGalleryItem liked = card(g, 1);
        assertEquals("liked before", text(liked, R.id.desc));
        // Tapping the liked card's thumb unlikes it; the count drops from 1 to 0 at once, checked
        // before any idle.
        liked.findViewById(R.id.thumb).performClick();
        assertEquals("0", text(liked, R.id.likes));
        tGalleryItem fresh = card(g, 0);
        fresh.findViewById(R.id.thumb).performClick();
        assertEquals("1", text(fresh, R.id.likes));
        // apiin/ba returns the ids the user likes; after the unlike and the new like only the
        // newer photo remains.
        waitUntil("likes stored", () -> {
            try { return post(mine, "apiin/ba").equals("[" + newer + "]"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // a second tap within ten seconds changes nothing
        fresh.findViewById(R.id.thumb).performClick();
        idle();
        assertNotNull(findText("Please wait for awhile before trying to like/unlike this photo again."));
        // The refused tap leaves the count at 1.
        assertEquals("1", text(fresh, R.id.likes));
    }

    @Test
    public void likersOfAPhotoPageAndOpenAProfile() throws Exception {
        String me = newName("lkr"), owner = newName("own");
        signupDirect(me, PSD);
        int photo = upload(signupDirect(owner, PSD), "a well liked photo");
        Set<String> fans = new HashSet<>();
        for (int i = 0; i < 11; i++) {
            String fan = newName("fan");
            post(signupDirect(fan, PSD), "apiin/bb", "id", "" + photo);
            fans.add(fan);
        }
        compGallery g = enter(me);
        tGalleryItem c = card(g, 0);
        // Eleven likers fill one page of ten and a second page of one.
        assertEquals("11", text(c, R.id.likes));
        c.findViewById(R.id.likes).performClick();
        idle();
        popGalleryLikers pop = findShown(popGalleryLikers.class);
        ListView list = pop.findViewById(R.id.listView);
        waitUntil("first likers", () -> rows(list) == 10);
        nextPage(list);
        waitUntil("last liker and the end", () -> rows(list) == 11 && endShown(list));
        Set<String> shown = new HashSet<>();
        // Compared as a set: the likers' order is not checked.
        for (int i = 0; i < 11; i++) shown.add(((Liker) list.getItemAtPosition(i)).name);
        assertEquals(fans, shown);

        list.setSelection(0);
        idle();
        tLiker row = (tLiker) list.getChildAt(0);
        row.performClick();
        idle();
        // A tap on a liker row closes the likers popup and opens that user's profile under the
        // row's capitalized name.
        assertFalse(pop.isShown());
        popUser user = findShown(popUser.class);
        assertEquals(AppUtils.capitalize(row.getName()), text(user, R.id.user_name));
    }

    @Test
    public void commentsOfAPhotoPageAndPost() throws Exception {
        String me = newName("cmt"), owner = newName("own");
        String[] mine = signupDirect(me, PSD), o = signupDirect(owner, PSD);
        int photo = upload(o, "a photo to talk about");
        // Comments are listed newest first, so "older comment 10" is row 0 and "older comment 0"
        // is row 10.
        for (int i = 0; i < 11; i++) post(o, "apiin/bp", "id", "" + photo, "desc", "older comment " + i);
        compGallery g = enter(me);
        card(g, 0).findViewById(R.id.comments).performClick();
        idle();
        popGalleryComments pop = findShown(popGalleryComments.class);
        ListView list = pop.findViewById(R.id.listView);
        waitUntil("first comments", () -> rows(list) == 10);
        assertEquals("older comment 10", ((Comment) list.getItemAtPosition(0)).text);
        nextPage(list);
        waitUntil("last comment and the end", () -> rows(list) == 11 && endShown(list));
        assertEquals("older comment 0", ((Comment) list.getItemAtPosition(10)).text);

        TextView input = pop.findViewById(R.id.edittext);
        View send = pop.findViewById(R.id.btn);
        // The padded text is refused as too short and adds no row.
        input.setText("  too short ");
        send.performClick();
        idle();
        assertNotNull(findText("Your comment is a little short. Please enter more words."));
        assertEquals(11, rows(list));
        String[] posted = {"first of my comments", "short note", "third observation", "fourth and last one"};
        for (String text : posted) {
            int before = rows(list);
            input.setText(text);
            send.performClick();
            // Each accepted comment appears at row 0 under the poster's name, with a toast.
            waitUntil("comment posted", () -> rows(list) == before + 1);
            assertEquals(text, ((Comment) list.getItemAtPosition(0)).text);
            assertEquals(me, ((Comment) list.getItemAtPosition(0)).userName);
            assertEquals("Your new comment is saved.", ShadowToast.getTextOfLatestToast());
        }
        // the latest three texts count as recent: a repeat of the last one is refused ...
        input.setText(posted[3]);
        send.performClick();
        idle();
        // The refused repeat leaves 11 + 4 = 15 rows.
        assertNotNull(findText(activity.getString(R.string.error_repeated_similar_message)));
        assertEquals(15, rows(list));
        // ... while the first one has moved out of them
        input.setText(posted[0]);
        send.performClick();
        // Stored comments also come back newest first: the reposted first text, then the fourth.
        waitUntil("first text posted again", () -> rows(list) == 16);
        JSONArray stored = new JSONArray(post(mine, "apiin/bq", "fid", "" + photo));
        assertEquals(posted[0], stored.getJSONObject(0).getString("Desc"));
        assertEquals(posted[3], stored.getJSONObject(1).getString("Desc"));
    }

    @Test
    public void zoomAPhotoAndOpenItsAuthor() throws Exception {
        String me = newName("zom"), owner = newName("own");
        String[] mine = signupDirect(me, PSD);
        upload(signupDirect(owner, PSD), "someone else's photo");
        upload(mine, "my own photo");
        compGallery g = enter(me);

        tGalleryItem theirs = card(g, 1);
        ImageView photo = theirs.findViewById(R.id.photo);
        // Waits for the image so the zoom can be checked to show the very same drawable instance.
        waitUntil("photo loaded", () -> photo.getDrawable() != null);
        photo.performClick();
        idle();
        popPhotoZoom zoom = findShown(popPhotoZoom.class);
        assertSame(photo.getDrawable(), ((ImageView) zoom.getChildAt(0)).getDrawable());
        // The zoom popup's second child closes it.
        zoom.getChildAt(1).performClick();
        idle();
        assertFalse(zoom.isShown());

        theirs.findViewById(R.id.username).performClick();
        idle();
        popUser user = findShown(popUser.class);
        assertEquals(AppUtils.capitalize(owner), text(user, R.id.user_name));
        user.findViewById(R.id.btn_back).performClick();
        idle();

        // the author of one's own photo is oneself: the Profile tab opens
        card(g, 0).findViewById(R.id.username).performClick();
        idle();
        assertEquals(View.VISIBLE, findShown(compMe.class).getVisibility());
        // Opening one's own profile switches tabs: the Profile component is shown and the gallery
        // is hidden.
        assertEquals(View.GONE, g.getVisibility());
        // the Profile nav is marked active, so the Gallery nav takes a tap again
        assertEquals(Typeface.BOLD, findText("Profile").getTypeface().getStyle());
        findText("Gallery").performClick();
        idle();
        assertEquals(View.VISIBLE, g.getVisibility());
    }

    @Test
    public void galleryFirstLoadFailsThenLoadsWhenShownAgain() throws Exception {
        String me = newName("off");
        upload(signupDirect(me, PSD), "shown on the second try");
        launch();
        activity.findViewById(R.id.txt_login).performClick();
        idle();
        ((TextView) activity.findViewById(R.id.edit_name)).setText(me);
        ((TextView) activity.findViewById(R.id.edit_psd)).setText(PSD);
        activity.findViewById(R.id.btn).performClick();
        StApplication.backendUrl = "http://127.0.0.1:1/"; // the connection drops once the log-in is sent
        // The failed load leaves the gallery with an adapter but no footer, meaning the loader was
        // removed.
        waitUntil("loader hidden after the failed load", () -> {
            compGallery g = findShown(compGallery.class);
            return g != null && g.getAdapter() != null && g.getFooterViewsCount() == 0;
        });
        // With the backend restored, leaving for Profile and returning shows the gallery again,
        // and this time its rows load.
        StApplication.backendUrl = backend.url();
        findText("Profile").performClick();
        idle();
        findText("Gallery").performClick();
        compGallery g = findShown(compGallery.class);
        waitUntil("gallery rows", () -> rows(g) > 0);
    }
}
