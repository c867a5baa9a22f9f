package com.torleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.torleza.Services.myFireBaseInstanceIDService;
import com.torleza.Services.myFirebaseMessagingService;
import com.torleza.Services.myJobService;
import com.torleza.actions.BroadcastActions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes become the app's broadcasts and light the inbox tab; the push token reaches apiin/cx. */
public class PushTest extends AppTestBase {

    /** Logs in through the launcher with saved credentials and waits for the logged-in screen. */
    private String loggedIn() throws Exception {
        String me = newName("push");
        signupDirect(me, "secret1");
        launchLoggedIn(me, "secret1");
        // The name is returned so a caller can look the account up at the backend, as the token
        // test does with backend.token(me).
        return me;
    }

    private static void push(Map<String, String> data, String title) {
        // A new service instance is set up for every push, so no state carries over from an
        // earlier message.
        myFirebaseMessagingService service = Robolectric.setupService(myFirebaseMessagingService.class);
        // A null title builds a data-only message with no notification part. Otherwise the
        // notification carries the title and the fixed body "body", which the no-data case later
        // expects as the "message" extra.
        service.onMessageReceived(new RemoteMessage(data, title == null ? null : new RemoteMessage.Notification(title, "body")));
        idle();
    }

    private static Map<String, String> data(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Takes the varargs as key/value pairs. The i + 1 bound drops a trailing key that has no
        // value, a repeated key keeps its later value because put overwrites, and data() gives an
        // empty map.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static boolean inboxLit() {
        // Index 1 of getCompoundDrawables is the top drawable of the view labelled Message.
        Drawable top = findText("Message").getCompoundDrawables()[1];
        Drawable lit = RuntimeEnvironment.getApplication().getDrawable(R.drawable.ic_mail_idle_notification);
        // Constant states are compared instead of Drawable objects because each getDrawable call
        // returns a new Drawable, while drawables from the same resource share one constant state.
        // A missing top drawable counts as unlit.
        return top != null && top.getConstantState() == lit.getConstantState();
    }

    private static List<Intent> broadcasts() {
        // Every broadcast the application has sent, in send order, so the last element is the
        // newest.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void newMessageOrLikePushLightsTheInboxTab() throws Exception {
        loggedIn();
        // The tab must start unlit, or the later assertTrue would not show that the push changed
        // it.
        assertFalse(inboxLit());
        push(data(), "New Like");
        assertTrue("a like lights the inbox tab", inboxLit());

        // Another tab restyles the navs; a data push with action 4 (a new inbox message) lights it again.
        findText("Favs").performClick();
        idle();
        assertFalse(inboxLit());
        push(data("action", "4", "sender", "ann", "body", "hi"), null);
        assertTrue("a new message lights the inbox tab", inboxLit());
    }

    @Test
    public void pushesBecomeTheBroadcastsTheCodeNames() {
        // Each row pairs a data-push action code with the broadcast action it must become. The
        // body extra differs per case (b4, b3, b2, b7), so an older broadcast cannot pass the
        // check.
        String[][] cases = {{"4", BroadcastActions.ACTION_NEW_INBOX_MESSAGE}, {"3", BroadcastActions.ACTION_USER_ONLINE},
                {"2", BroadcastActions.ACTION_UNREAD_MESSAGES_COUNT}, {"7", BroadcastActions.ACTION_NEW_CHAT_MESSAGE}};
        for (String[] c : cases) {
            push(data("action", c[0], "sender", "bob", "body", "b" + c[0]), "New Like");
            Intent sent = broadcasts().get(broadcasts().size() - 1);
            assertEquals(c[1], sent.getAction());
            assertEquals("b" + c[0], sent.getStringExtra("body"));
        }
        // A data push with no action key still becomes the new-chat broadcast.
        push(data("sender", "bob"), null);
        assertEquals(BroadcastActions.ACTION_NEW_CHAT_MESSAGE, broadcasts().get(broadcasts().size() - 1).getAction());

        // With no data the notification's title decides; another title sends nothing.
        push(data(), "New Message");
        Intent sent = broadcasts().get(broadcasts().size() - 1);
        assertEquals(BroadcastActions.ACTION_NEW_INBOX_MESSAGE, sent.getAction());
        // In this case the notification body travels as the "message" extra, not as "body".
        assertEquals("body", sent.getStringExtra("message"));
        // Comparing the list size before and after the push shows that the "Hello" push sent no
        // broadcast at all.
        int count = broadcasts().size();
        push(data(), "Hello");
        assertEquals(count, broadcasts().size());
    }

    @Test
    public void pushBroadcastsStayInsideTheApp() {
        push(data("action", "4", "sender", "ann", "body", "hi"), null);
        // The broadcast names the app's own package, which limits its delivery to that package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), broadcasts().get(broadcasts().size() - 1).getPackage());
    }

    @Test
    public void turningThePhoneReleasesTheReceiversOfTheLoggedInActivity() throws Exception {
        loggedIn();
        // recreate destroys the activity and builds a new one, the way a rotation does.
        controller.recreate();
        idle();
        // only the destroyed activity had logged in, so no receiver may stay registered
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void logInAndATokenChangeSendThePushToken() throws Exception {
        // Before log-in a token change is not broadcast.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        Robolectric.setupService(myFireBaseInstanceIDService.class).onTokenRefresh();
        idle();
        // The whole list is checked, not just the last broadcast, so no token broadcast may appear
        // anywhere before log-in.
        assertTrue(broadcasts().stream().noneMatch(i -> BroadcastActions.ACTION_NEW_FIREBASE_TOKEN.equals(i.getAction())));

        String me = loggedIn();
        // The token the app would have sent at log-in, read through the same instance-ID API.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil("the log-in token at the backend", () -> token.equals(backend.token(me)));

        // The push service hands out a new token (the stand-in keeps it in its preferences).
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE)
                .edit().putString("token", "renewed-token-1").commit();
        // The broadcast is read right after onTokenRefresh with no idle(), so the test expects it
        // to be recorded during that call.
        Robolectric.setupService(myFireBaseInstanceIDService.class).onTokenRefresh();
        Intent sent = broadcasts().get(broadcasts().size() - 1);
        assertEquals(BroadcastActions.ACTION_NEW_FIREBASE_TOKEN, sent.getAction());
        assertEquals("renewed-token-1", sent.getStringExtra("new_firebase_token"));
        waitUntil("the new token at the backend", () -> "renewed-token-1".equals(backend.token(me)));
    }

    @Test
    public void servicesAreDeclaredForTheirActions() {
        // Each row pairs an intent action with the service class that the manifest must bind to
        // it.
        String[][] decl = {{"com.google.firebase.MESSAGING_EVENT", myFirebaseMessagingService.class.getName()},
                {"com.google.firebase.INSTANCE_ID_EVENT", myFireBaseInstanceIDService.class.getName()},
                {"com.firebase.jobdispatcher.ACTION_EXECUTE", myJobService.class.getName()}};
        for (String[] d : decl) {
            // setPackage limits resolution to the app's own declarations.
            Intent intent = new Intent(d[0]).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            // A null ResolveInfo is mapped to null, so a missing declaration fails as a mismatch
            // that names the expected class instead of a NullPointerException.
            assertEquals(d[1], info == null ? null : info.serviceInfo.name);
        }
    }
}
