package com.torleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prinerio.Popups.popNewMsg;
import com.prinerio.Popups.popUser;
import com.prinerio.components.compSearch;
import com.prinerio.templates.tSearcher;
import com.prinerio.templates.tThumbnail;
import com.prinerio.templates.tMessage;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exMsgInbox;
import com.prinerio.widgets.exMsgSent;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The inbox, the sent box and the chat. */
public class ChatTest extends AppTestBase {

    /** Sends a message through the backend and returns its id. */
    private static int send(String[] cookie, String to, String text) throws Exception {
        // apiin/bk replies with a JSON array whose first object carries the new message's ID.
        return new JSONArray(post(cookie, "apiin/bk", "receiver", to, "msg", text, "photo", "")).getJSONObject(0).getInt("ID");
    }

    private void loginAs(String name) {
        launchLoggedIn(name, "secret1");
    }

    private static void touch(View v, float x, float y) {
        // Down and up at the same point, 50 ms apart, is read as a tap, not a drag.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A quick drag from (x1,y1) to (x2,y2). */
    private static void fling(View v, float x1, float y1, float x2, float y2) {
        // The whole drag takes 20 ms, so the list sees a fast fling rather than a slow scroll.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    private static void flingAtTop(ListView list) {
        // Scrolls to the first row, then drags downward, which is a pull at the top of the list.
        list.setSelection(0);
        idle();
        fling(list, 50, 20, 50, list.getHeight() - 20);
    }

    private static void flingAtBottom(ListView list) {
        // Scrolls to the last row, then drags upward, which is a pull at the bottom of the list.
        list.setSelection(list.getCount() - 1);
        idle();
        fling(list, 50, list.getHeight() - 20, 50, 20);
    }

    private static void longPress(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger down past the long-press timeout, with 100 ms to spare, on the main
        // looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Ends with CANCEL, not UP, so the long press is not followed by a click.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, x, y, 0));
        idle();
    }

    private static String cap(String name) {
        // Upper-cases the first character, matching how the chat header shows a name; e.g.
        // "suser31" becomes "Suser31".
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    private static boolean shown(View row, int id) {
        // Checks only the view's own visibility, not whether its parents are shown.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void inboxPagesMarksNewOpensChatAndDeletes() throws Exception {
        String other = newName("s"), me = newName("r");
        String[] oc = signupDirect(other, "secret1"), mc = signupDirect(me, "secret1");
        // ids[i] holds the id of "hello number i"; index 0 stays unused and index 22 is filled
        // later.
        int[] ids = new int[23];
        for (int i = 1; i <= 21; i++) ids[i] = send(oc, me, "hello number " + i);
        // Only message 10 is marked read through apiin/ct before the app starts.
        post(mc, "apiin/ct", "id", String.valueOf(ids[10]));
        loginAs(me);

        findText("Message").performClick();
        idle();
        exMsgInbox inbox = findShown(exMsgInbox.class);
        // The first page holds 20 rows, newest first, and its loading header is gone.
        waitUntil("first page", () -> rows(inbox) == 20 && inbox.getHeaderViewsCount() == 0);
        assertEquals("hello number 21", ((TextView) row(inbox, 0).findViewById(R.id.msg_content)).getText().toString());
        // Only message 10 (row 11) was read before: every other row is marked new.
        for (int i = 0; i < 20; i++) assertEquals(i != 11, shown(row(inbox, i), R.id.msg_new));

        flingAtBottom(inbox);
        // The older page adds the one remaining message, and a footer is left at the end.
        waitUntil("older page", () -> rows(inbox) == 21 && inbox.getFooterViewsCount() == 1 && inbox.getHeaderViewsCount() == 0);
        ids[22] = send(oc, me, "hello number 22");
        flingAtTop(inbox);
        // The loading header going away marks the end of the newer-page load.
        waitUntil("newer page", () -> inbox.getHeaderViewsCount() == 0);
        assertEquals(22, rows(inbox));
        tMessage top = (tMessage) row(inbox, 0);
        assertEquals(ids[22], top.getMsgID());
        assertTrue(shown(top, R.id.msg_new));

        // A tap marks the message read and opens the chat with its sender.
        touch(inbox, 50, top.getTop() + 5);
        assertTrue(!shown(top, R.id.msg_new));
        popNewMsg chat = findShown(popNewMsg.class);
        assertTrue(texts(chat, new ArrayList<>()).contains(cap(other)));
        waitUntil("marked read", () -> box(mc, "apiin/cf", ids[22]).contains("\"Viewed\":true"));
        ((exHeader) chat.getChildAt(0)).getLeftDrawable().performClick();
        // Gives the closing popup a second on the looper, so any pending press state has run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("the tapped row is let go", !top.isPressed());

        // A long press shows the row's delete button, which deletes the message; the other rows stay shown.
        View victim = row(inbox, 1);
        longPress(inbox, 50, victim.getTop() + 5);
        assertTrue(shown(victim, R.id.msg_delete));
        victim.findViewById(R.id.msg_delete).performClick();
        // Both the list and the server must lose message 21.
        waitUntil("deleted", () -> rows(inbox) == 21 && box(mc, "apiin/cf", ids[21]).isEmpty());
        for (int i = 0; i < 21; i++) {
            tMessage r = (tMessage) row(inbox, i);
            assertTrue(r.isShown() && r.getMsgID() != ids[21]);
        }
    }

    @Test
    public void sentBoxPagesAndDeletesOnSwipe() throws Exception {
        String other = newName("s"), me = newName("r");
        signupDirect(other, "secret1");
        String[] mc = signupDirect(me, "secret1");
        for (int i = 1; i <= 21; i++) send(mc, other, "sent number " + i);
        loginAs(me);

        findText("Message").performClick();
        idle();
        // Taps the Sent tab at its own top-left corner.
        touch(findText("Sent"), 1, 1);
        exMsgSent sent = findShown(exMsgSent.class);
        waitUntil("first page", () -> rows(sent) == 20 && sent.getHeaderViewsCount() == 0);
        // Messages in the sent box show no new mark.
        assertTrue(!shown(row(sent, 0), R.id.msg_new));
        flingAtBottom(sent);
        waitUntil("older page", () -> rows(sent) == 21 && sent.getFooterViewsCount() == 1);
        int newest = send(mc, other, "sent number 22");
        flingAtTop(sent);
        waitUntil("newer page", () -> sent.getHeaderViewsCount() == 0);
        assertEquals(22, rows(sent));
        assertEquals(newest, ((tMessage) row(sent, 0)).getMsgID());

        tMessage victim = (tMessage) row(sent, 1);
        int victimId = victim.getMsgID();
        // A horizontal fling across the row, 5 pixels below its top, is what shows its delete
        // button.
        fling(sent, 20, victim.getTop() + 5, sent.getWidth() - 20, victim.getTop() + 5);
        assertTrue(shown(victim, R.id.msg_delete));
        victim.findViewById(R.id.msg_delete).performClick();
        waitUntil("deleted", () -> rows(sent) == 21 && box(mc, "apiin/cg", victimId).isEmpty());
    }

    @Test
    public void chatFromProfilePagesSendsAndAttachesPrivatePhoto() throws Exception {
        String other = newName("s"), me = newName("r");
        String[] oc = signupDirect(other, "secret1"), mc = signupDirect(me, "secret1");
        // One photo goes to apiin/dc and one to apiin/dd; only the second one's key is kept, as it
        // is the one the attach panel must list.
        upload(mc, "apiin/dc", "", PNG);
        String key = new JSONObject(upload(mc, "apiin/dd", "", PNG)).getString("fNa");
        for (int i = 1; i <= 21; i++) {
            // Odd lines go from me, even lines come from the other user and are marked read at
            // once, so all 21 are read.
            if (i % 2 == 1) send(mc, other, "chat line " + i);
            else post(mc, "apiin/ct", "id", String.valueOf(send(oc, me, "chat line " + i)));
        }
        loginAs(me);

        findText("Search").performClick();
        idle();
        touch(findText("Name"), 1, 1);
        compSearch search = findShown(compSearch.class);
        ((TextView) search.findViewById(R.id.search_name)).setText(other);
        search.findViewById(R.id.search_btn_name).performClick();
        waitUntil("search result", () -> findShown(tSearcher.class) != null);
        findShown(tSearcher.class).performClick();
        idle();
        findShown(popUser.class).findViewById(R.id.btn_message).performClick();
        idle();
        popNewMsg chat = findShown(popNewMsg.class);
        assertTrue(texts(chat, new ArrayList<>()).contains(cap(other)));
        ListView list = chat.findViewById(R.id.listView);

        // Flings at the top load the latest page, then the older one; a fling at the bottom loads newer ones.
        flingAtTop(list);
        waitUntil("latest page", () -> rows(list) == 20 && list.getHeaderViewsCount() == 0);
        assertEquals("chat line 21", content(list, 19));
        flingAtTop(list);
        waitUntil("older page and its end", () -> rows(list) == 21 && list.getHeaderViewsCount() == 1);
        assertEquals("chat line 1", content(list, 0));
        send(mc, other, "chat line from elsewhere");
        flingAtBottom(list);
        waitUntil("newer page", () -> rows(list) == 22);
        assertEquals("chat line from elsewhere", content(list, 21));
        // A second pull right after waits: the message sent meanwhile is not loaded.
        send(mc, other, "chat line too soon");
        flingAtBottom(list);
        // Gives the too-early second pull 300 ms to load anything; the count must stay at 22.
        settle(300);
        assertEquals(22, rows(list));

        // A sent text shows in the list.
        TextView input = chat.findViewById(R.id.msg_edittext);
        input.setText("typed in the app");
        chat.findViewById(R.id.btn).performClick();
        waitUntil("sent", () -> rows(list) == 23);
        assertEquals("typed in the app", content(list, 22));
        // The input is emptied once the message is sent.
        assertEquals("", input.getText().toString());

        // The attach panel lists the private photo only; a chosen one goes with the next message only.
        chat.findViewById(R.id.btn_get_private_photos).performClick();
        // The thumbnails sit in the first child of the panel's scroller.
        ViewGroup photos = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.msg_scroller)).getChildAt(0);
        waitUntil("private photos", () -> photos.getChildCount() > 0 && photos.getChildAt(0) instanceof tThumbnail);
        assertEquals(1, photos.getChildCount());
        assertEquals(key, ((tThumbnail) photos.getChildAt(0)).getImageName());
        photos.getChildAt(0).performClick();
        input.setText("with a photo attached");
        chat.findViewById(R.id.btn).performClick();
        waitUntil("sent with photo", () -> rows(list) == 24);
        // Row 23 is the message sent with the chosen photo, and its photo box holds one image.
        assertEquals(1, ((ViewGroup) row(list, 23).findViewById(R.id.photo_box)).getChildCount());
        input.setText("and one more without");
        chat.findViewById(R.id.btn).performClick();
        waitUntil("sent without photo", () -> rows(list) == 25);
        assertEquals(0, ((ViewGroup) row(list, 24).findViewById(R.id.photo_box)).getChildCount());
        // A photo chosen and left in the panel when it closes is not sent.
        photos.getChildAt(0).performClick();
        // This click closes the panel with the photo still chosen; the message below must go
        // without it.
        chat.findViewById(R.id.btn_get_private_photos).performClick();
        input.setText("sent with the panel closed");
        chat.findViewById(R.id.btn).performClick();
        waitUntil("sent from the closed panel", () -> rows(list) == 26);
        assertEquals(0, ((ViewGroup) row(list, 25).findViewById(R.id.photo_box)).getChildCount());
        String sentByApp = post(mc, "apiin/cl", "name", other);
        // The server keeps the attached photo key followed by a "-".
        assertTrue(sentByApp.contains("\"Photo\":\"" + key + "-\""));
        assertTrue(sentByApp.contains("\"Content\":\"and one more without\",\"Photo\":\"\""));
        assertTrue(sentByApp.contains("\"Content\":\"sent with the panel closed\",\"Photo\":\"\""));
    }

    @Test
    public void sendWhilePrivatePhotosLoad() throws Exception {
        String other = newName("s"), me = newName("r");
        String[] oc = signupDirect(other, "secret1");
        signupDirect(me, "secret1");
        send(oc, me, "hello from the other side");
        loginAs(me);
        findText("Message").performClick();
        idle();
        exMsgInbox inbox = findShown(exMsgInbox.class);
        waitUntil("inbox", () -> rows(inbox) == 1);
        touch(inbox, 50, row(inbox, 0).getTop() + 5);
        popNewMsg chat = findShown(popNewMsg.class);
        ListView list = chat.findViewById(R.id.listView);
        // The panel is closed and opened again, and the message goes, while it still shows its loader.
        View attach = chat.findViewById(R.id.btn_get_private_photos);
        // Open, close, open: the panel is left open while its photos may still be loading.
        attach.performClick();
        attach.performClick();
        attach.performClick();
        ((TextView) chat.findViewById(R.id.msg_edittext)).setText("sent before photos load");
        chat.findViewById(R.id.btn).performClick();
        // Two rows: the received message and the one just sent.
        waitUntil("sent", () -> rows(list) == 2);
    }

    private static String content(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.msg_content)).getText().toString();
    }

    /** Scrolls the list to this data position and returns its row view. */
    private static View row(ListView list, int position) {
        // Adds the headers, because setSelection and the child positions count them but the data
        // position does not.
        position += list.getHeaderViewsCount();
        list.setSelection(position);
        idle();
        // After setSelection the row is on screen, and its child index is its list position minus
        // the first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int rows(ListView list) {
        // Only data rows are counted; loading headers and end footers are left out.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row of this message id in the inbox (apiin/cf) or sent box (apiin/cg) as the backend lists it, or "". */
    private static String box(String[] cookie, String path, int id) {
        try {
            JSONArray a = new JSONArray(post(cookie, path));
            // Returns the matching object re-serialised as a string, or "" when the backend no
            // longer lists the id.
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("ID") == id) return a.getJSONObject(i).toString();
            return "";
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
