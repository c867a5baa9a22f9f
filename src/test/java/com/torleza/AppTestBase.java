package com.torleza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.prinerio.components.compMain;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared harness: one backend stand-in per test JVM, the app's backend setting pointed at it, the
 * app's static state reset between tests, System.exit turned into an exception, and helpers that
 * wait on the main looper and find views in the activity and in popup windows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer backend;
    private static int userCount;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Thrown instead of ending the JVM when the app calls System.exit. */
    public static class ExitException extends SecurityException {
        public final int status;
        ExitException(int status) { super("exit " + status); this.status = status; }
    }

    @Before
    public void setUpBackend() throws Exception {
        if (backend == null) backend = BackendServer.start(0);
        System.setProperty("backend.url", backend.url());
        System.setSecurityManager(new ExitTrap());
        resetStatics();
    }

    @After
    public void tearDownActivity() throws Exception {
        System.setSecurityManager(null);
        if (controller != null) controller.pause().stop();
        // An icon load still running (FileStorage's loader thread, then ImageLoader's download) would end in the
        // next test, after resetStatics gave ImageLoader a new queue.
        Field busy = Class.forName("com.prinerio.image.ImageLoader").getDeclaredField("busy");
        busy.setAccessible(true);
        waitUntil("the running icon loads", () -> {
            try {
                return !busy.getBoolean(null) && Thread.getAllStackTraces().values().stream()
                        .noneMatch(trace -> Arrays.toString(trace).contains("FileStorage"));
            } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
    }

    private static class ExitTrap extends SecurityManager {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkPermission(Permission perm, Object context) { }
        @Override public void checkExit(int status) { throw new ExitException(status); }
    }

    private static void resetStatics() throws Exception {
        setStatic("com.prinerio.util.StringListStore", "initialized", false);
        setStatic("com.prinerio.util.StringListStore", "likedPhotoIds", null);
        setStatic("com.prinerio.util.CookieUtils", "cookieManager", null);
        setStatic("com.prinerio.util.UserCache", "userRecords", new JSONArray());
        setStatic("com.prinerio.util.UserCache", "likers", new ArrayList<String>());
        setStatic("com.prinerio.util.UserCache", "likedUsers", new ArrayList<String>());
        setStatic("com.prinerio.util.AppUtils", "recentTexts", new ArrayList<String>());
        setStatic("com.prinerio.image.ImageLoader", "queue", new ArrayList<Object>());
        setStatic("com.prinerio.image.ImageLoader", "busy", false);
        setStatic("com.prinerio.util.UserUtils", "currentUsername", "");
        setStatic("com.prinerio.util.UserUtils", "loaded", false);
    }

    private static void setStatic(String className, String name, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts MainActivity as the launcher does. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Saves the credentials the launcher logs in with, starts the app and waits for the inside screen. */
    protected void launchLoggedIn(String name, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_username", name).putString("pref_password", password).commit();
        launch();
        waitUntil("the inside screen", () -> findShown(compMain.class) != null && findText("Profile") != null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper for this long in real time, so a reply that should not come has had its chance. */
    protected static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
    }

    /** A new user name, unique within this JVM (6-18 characters of a-z and 0-9). */
    protected static String newName(String prefix) {
        return (prefix + "user" + (++userCount) + System.nanoTime() % 1000).toLowerCase();
    }

    /** Sends a form POST to the backend stand-in and returns the reply, keeping the session cookie. */
    protected static String post(String[] cookie, String path, String... fields) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie[0] != null) c.setRequestProperty("Cookie", cookie[0]);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) cookie[0] = set.split(";")[0];
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Creates an account through the backend's sign-up endpoint and returns its session cookie holder. */
    protected static String[] signupDirect(String name, String password) throws Exception {
        String[] cookie = new String[1];
        post(cookie, "apiout/ab", "name", name, "psd", password, "type", "0", "gender", "1", "sex", "0",
                "smoke", "0", "drink", "0", "drug", "0", "age", "25", "country", "", "state", "", "city", "",
                "app", "", "person", "", "edu", "", "work", "", "intr", "", "look", "", "other", "", "version", "1");
        return cookie;
    }

    /** A 1x1 PNG. */
    protected static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * Uploads an image as the cookie's user to a multipart endpoint (apiin/dc, dd or de), with a
     * description part unless it is null, and returns the reply.
     */
    protected static String upload(String[] cookie, String path, String description, byte[] image) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", cookie[0]);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        String head = description == null ? ""
                : "--xyz\r\nContent-Disposition: form-data; name=\"description\"\r\n\r\n" + description + "\r\n";
        head += "--xyz\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"p.png\"\r\n\r\n";
        c.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(image);
        c.getOutputStream().write("\r\n--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Every root view on screen: the activity window first, then dialogs and popup windows. */
    protected static List<View> rootViews() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) roots.add(wmg.getRootView(name));
        return roots;
    }

    /** The last shown view of the given class in any window, or null. */
    protected static <T extends View> T findShown(Class<T> type) {
        T found = null;
        for (View root : rootViews()) {
            T t = findIn(root, type);
            if (t != null) found = t;
        }
        return found;
    }

    private static <T extends View> T findIn(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = findIn(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first view in any window (last window first) whose text equals the given text. */
    protected static TextView findText(String text) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            TextView t = findTextIn(roots.get(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private static TextView findTextIn(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findTextIn(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** All texts shown in a view tree, in order. */
    public static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
        return out;
    }
}
