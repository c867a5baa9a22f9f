/*
 * Exercises the signed-in user's own Profile tab under Robolectric: showing and editing profile
 * fields, the local cached copy, photo uploads through the picker and crop popups, and browsing
 * and deleting the user's own photos in the galleries. Each test calls signup first, which fills
 * me and myCookie, then openProfile, which launches the app and stores the tab in comp. That order
 * matters because the helpers shown, strip and awaitCached read these fields. Backend state is
 * read back through mine and photos in the user's own session. Loads and uploads finish
 * asynchronously, so the UI is polled with waitUntil. Picker intents get a handler registered with
 * installPicker and are answered through the shadow activity.
 */
package com.torleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinerio.Popups.popCrop;
import com.prinerio.Popups.popCropSelect;
import com.prinerio.Popups.popEditGeo;
import com.prinerio.Popups.popGalleryPub;
import com.prinerio.Popups.popGalleryPvt;
import com.prinerio.Popups.popNewPubPhoto;
import com.prinerio.R;
import com.prinerio.StApplication;
import com.prinerio.components.compMe;
import com.prinerio.templates.tThumbnail;
import com.prinerio.util.AppUtils;
import com.prinerio.util.FileStorage;
import com.prinerio.widgets.exHeader;
import com.prinerio.widgets.exLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The Profile tab, photo uploads and the user's own public and private photos. */
public class ProfileTest extends AppTestBase {
    /**
     * The user's name; it also names the local cache file that FileStorage.readText(me) reads.
     */
    private String me;
    private String[] myCookie;
    /**
     * Set again by each openProfile, so after a relaunch it refers to the new Profile tab.
     */
    private compMe comp;

    /** Signs up a user (age 25, type 0, gender 1, the rest 0 or empty). */
    private void signup(String prefix) throws Exception {
        me = newName(prefix);
        myCookie = signupDirect(me, "secret1");
    }

    /** Saves the credentials so the launcher logs in, starts the app and opens the Profile tab. */
    private void openProfile() {
        launchLoggedIn(me, "secret1");
        findText("Profile").performClick();
        // user_country being shown is taken as the sign that the profile has loaded.
        waitUntil("profile loaded", () -> compMe.getInstance().findViewById(R.id.user_country).isShown());
        comp = compMe.getInstance();
    }

    /** A backend reply to this user's session. */
    private String mine(String path, String... fields) {
        // Wraps the checked exceptions of post so the method can run inside waitUntil lambdas.
        try { return post(myCookie, path, fields); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** This user's photos on the backend: apiin/ar public, apiin/at private. */
    private JSONArray photos(String path) {
        try { return new JSONArray(mine(path)); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The texts of the profile views (a spinner shows its text in child 0), joined by spaces. */
    private String shown(int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            View v = comp.findViewById(id);
            // A laid-out Spinner holds its selected text in child 0; values are joined with single
            // spaces, e.g. age and type give "25 Single".
            sb.append(sb.length() > 0 ? " " : "").append(text(v instanceof Spinner ? ((Spinner) v).getChildAt(0) : v));
        }
        return sb.toString();
    }

    /** Picks the entry with the given text, as a tap in the spinner's drop-down does. */
    private static void pick(Spinner spinner, String value) {
        // The scan starts at index 1, so entry 0 is never picked even if its text matches; if
        // nothing matches, an AssertionError is thrown.
        for (int i = 1; i < spinner.getAdapter().getCount(); i++) {
            if (value.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                // Lets the selection listener's work run before the caller goes on.
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + value);
    }

    /** A field of a profile JSON (the backend's reply or the cached copy), "" when unreadable. */
    private static String field(String json, String key) {
        // optString gives "" for a missing key, and a parse failure also gives "", so polling
        // through waitUntil keeps retrying instead of failing.
        try { return new JSONObject(json).optString(key); } catch (Exception e) { return ""; }
    }

    private static String edits(String json) {
        // Joins five fields with "|", e.g. "2|2|someone kind|CA|CA-QC-3" after the edits in the
        // first test.
        return String.join("|", field(json, "Gender"), field(json, "Drink"), field(json, "Lookfor"),
                field(json, "Country"), field(json, "City"));
    }

    /** Waits until the local cache holds the value; edits are spaced so their cache writes don't overlap. */
    private void awaitCached(String key, String value) {
        waitUntil(key + " cached", () -> value.equals(field(FileStorage.readText(me), key)));
    }

    @Test
    public void profileShowsSavesCachesAndReloads() throws Exception {
        signup("pr");
        // The location is set on the backend before launch, so the first load already shows it.
        mine("apiin/ai", "country", "US", "state", "US-CA", "city", "US-CA-1");
        openProfile();
        assertEquals("25 Single Female Straight Never", shown(R.id.user_age, R.id.user_type, R.id.user_gender,
                R.id.user_sexuality, R.id.user_smoke));
        assertEquals("United States California Los Angeles", shown(R.id.user_country, R.id.user_state, R.id.user_city));
        // Waiting for the first cache write keeps it from overlapping with the first edit's write.
        awaitCached("UserName", me);

        pick(comp.findViewById(R.id.user_gender), "Transgender");
        awaitCached("Gender", "2");
        pick(comp.findViewById(R.id.user_drink), "Often");
        awaitCached("Drink", "2");
        ViewGroup look = comp.findViewById(R.id.user_look);
        // Clicking the row opens its editor with edit and save views; after saving, the row is
        // back to two children.
        look.performClick();
        ((EditText) look.findViewById(R.id.edit)).setText("  someone kind ");
        look.findViewById(R.id.save).performClick();
        // The padded input is saved trimmed.
        assertEquals("someone kind", text(look.getChildAt(1)));
        assertEquals(2, look.getChildCount());
        awaitCached("Lookfor", "someone kind");

        comp.findViewById(R.id.user_city).performClick();
        idle();
        popEditGeo geo = findShown(popEditGeo.class);
        pick(geo.findViewById(R.id.edit_country), "Canada");
        pick(geo.findViewById(R.id.edit_state), "Quebec");
        pick(geo.findViewById(R.id.edit_city), "Laval");
        geo.findViewById(R.id.save).performClick();
        // Runs main-looper tasks due within the next second, which closing the popup needs before
        // it can be asserted gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(findShown(popEditGeo.class));
        assertEquals("Canada Quebec Laval", shown(R.id.user_country, R.id.user_state, R.id.user_city));
        awaitCached("City", "CA-QC-3");
        // The backend's copy, read with apiin/aa, must hold all five edits, and the cache must
        // hold the same.
        waitUntil("edits saved", () -> edits(mine("apiin/aa")).equals("2|2|someone kind|CA|CA-QC-3"));
        assertEquals("2|2|someone kind|CA|CA-QC-3", edits(FileStorage.readText(me)));

        // the next start shows the cached profile; the reload button fetches the backend's
        mine("apiin/ag", "smoke", "1");
        // The backend change above comes after the cache was written; destroying the activity lets
        // openProfile start the app again.
        controller.pause().stop().destroy();
        openProfile();
        // Smoke still shows "Never" even though the backend now holds the changed value, so the
        // new start read the cache.
        assertEquals("Transgender Often Never Laval", shown(R.id.user_gender, R.id.user_drink, R.id.user_smoke, R.id.user_city));
        assertEquals("someone kind", text(((ViewGroup) comp.findViewById(R.id.user_look)).getChildAt(1)));
        comp.findViewById(R.id.btn_reload).performClick();
        // Reload fetches from the backend, so the changed smoke value now shows as "Sometimes".
        waitUntil("reloaded", () -> shown(R.id.user_smoke).equals("Sometimes"));
    }

    /** A real PNG made with the JDK's ImageIO, so it needs no graphics mode. */
    private static byte[] png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // One pixel at the centre gets a colour, e.g. (32, 24) for 64 by 48.
        img.setRGB(w / 2, h / 2, 0xC82860);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Uploads a photo straight to the backend (apiin/dc public, apiin/dd private). */
    private JSONObject upload(String path, String desc) throws Exception {
        // Every upload is a 64 by 48 PNG; callers read fields such as fID from the JSON reply.
        return new JSONObject(upload(myCookie, path, desc, png(64, 48)));
    }

    private void installPicker(Intent intent) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        // Registers a fake activity named "picker.<action>" for the intent, so a lookup for a
        // handler of that intent finds one.
        ri.activityInfo.packageName = ri.activityInfo.name = "picker." + intent.getAction();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /** Taps an add button, grants the permissions asked for, picks with the picker's result, saves the crop, then Back if leave. */
    private popCrop addPhoto(View addButton, int pickerButton, Intent result, boolean leave) {
        addButton.performClick();
        // The add button asks for permissions first; the test grants every requested one and then
        // delivers the real check results, as the system callback would.
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        int[] grants = new int[req.requestedPermissions.length];
        for (int i = 0; i < grants.length; i++) grants[i] = activity.checkSelfPermission(req.requestedPermissions[i]);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, grants);
        idle();
        // The crop-select popup opens only after the permissions are granted; pickerButton chooses
        // between the camera and the local picker.
        findShown(popCropSelect.class).findViewById(pickerButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the started picker with RESULT_OK and the given intent: a "data" bitmap for the
        // camera, a content Uri for the gallery.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        popCrop crop = findShown(popCrop.class);
        crop.findViewById(R.id.crop_btn_save).performClick();
        // Back is tapped right after save, with no idle between them, so the crop is left while it
        // is still saving.
        if (leave) ((exHeader) crop.getChildAt(0)).getLeftDrawable().performClick();
        idle();
        return crop;
    }

    /** The container of a thumbnail strip: the add button, then the newest thumbnail first. */
    private ViewGroup strip(int id) {
        // The strip is child 0 of the scroll view.
        return (ViewGroup) ((ViewGroup) comp.findViewById(id)).getChildAt(0);
    }

    @Test
    public void uploadsIconPrivateAndPublicPhotos() throws Exception {
        signup("up");
        openProfile();
        installPicker(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        installPicker(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // Cropping to a square keeps the shorter side, so this 120 by 90 shot becomes an icon 90
        // wide.
        Bitmap shot = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF3366CC);

        // icon from the camera ("data" bitmap): cropped square, uploaded (apiin/de) and shown
        addPhoto(comp.findViewById(R.id.btn_icon_edit), R.id.btn_camera, new Intent().putExtra("data", shot), false);
        ImageView icon = comp.findViewById(R.id.user_icon);
        waitUntil("icon shown", () -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 90);
        // The backend's profile now marks the user as having an icon.
        assertTrue(new JSONObject(mine("apiin/aa")).getBoolean("Icon"));
        // a crop left with Back while it saves still uploads and shows the new icon
        Bitmap other = Bitmap.createBitmap(100, 70, Bitmap.Config.ARGB_8888);
        addPhoto(comp.findViewById(R.id.btn_icon_edit), R.id.btn_camera, new Intent().putExtra("data", other), true);
        // The second shot, 100 by 70, gives an icon 70 wide, so the upload also finished after
        // Back was tapped.
        waitUntil("new icon shown", () -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 70);

        // private photo from the gallery (a content Uri): uploaded (apiin/dd), added to the strip
        ViewGroup pvt = strip(R.id.scroll_pvt);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves a 200 by 150 PNG when the app opens this Uri.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(200, 150)));
        addPhoto(pvt.getChildAt(0), R.id.btn_local, new Intent().setData(picked), false);
        // The strip grows from the add button alone to two children.
        waitUntil("private photo added", () -> pvt.getChildCount() == 2);
        assertEquals("(1)", shown(R.id.pvt_photo_count));
        assertEquals(1, photos("apiin/at").length());

        // public photo: popNewPubPhoto takes a description and sends it with the photo (apiin/dc)
        ViewGroup pub = strip(R.id.scroll_public);
        addPhoto(pub.getChildAt(0), R.id.btn_camera, new Intent().putExtra("data", shot), false);
        popNewPubPhoto newPub = findShown(popNewPubPhoto.class);
        int flags = ((WindowManager.LayoutParams) newPub.getRootView().getLayoutParams()).flags;
        // A FLAG_NOT_FOCUSABLE window would keep the keyboard from the description field.
        assertEquals("description can get the keyboard", 0, flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ((EditText) newPub.findViewById(R.id.edit)).setText(" Café on the ridge, Zürich ");
        newPub.findViewById(R.id.btn).performClick();
        waitUntil("public photo added", () -> pub.getChildCount() == 2);
        assertNull(findShown(popNewPubPhoto.class));
        assertEquals("(1)", shown(R.id.public_photo_count));
        assertEquals("Café on the ridge, Zürich", photos("apiin/ar").getJSONObject(0).getString("fDe"));
    }

    @Test
    public void privatePhotoSavedOnceWhileUploading() throws Exception {
        signup("dup");
        openProfile();
        installPicker(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ViewGroup pvt = strip(R.id.scroll_pvt);
        popCrop crop = addPhoto(pvt.getChildAt(0), R.id.btn_camera,
                new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)), false);
        // a second tap on save while the upload is in flight sends nothing more
        crop.findViewById(R.id.crop_btn_save).performClick();
        // After the first thumbnail appears, settle gives any second upload 500 ms to show up
        // before the counts are checked.
        waitUntil("private photo added", () -> pvt.getChildCount() > 1);
        settle(500);
        assertEquals(2, pvt.getChildCount());
        assertEquals(1, photos("apiin/at").length());
    }

    /** A swipe over the view, from left to right or the other way. */
    private static void fling(View v, boolean toRight) {
        long t = SystemClock.uptimeMillis();
        // Swipes 280 px along y = 100 within 20 ms, from x 20 to 300 or from 300 to 20; the times
        // come from uptimeMillis, the clock MotionEvent times use.
        float a = toRight ? 20 : 300, b = toRight ? 300 : 20;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (a + b) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, b, 100, 0));
        idle();
    }

    private static boolean allLoaded(ViewGroup box) {
        for (int i = 0; i < box.getChildCount(); i++)
            if (((tThumbnail) box.getChildAt(i)).getImageDrawable() == null) return false;
        // An empty box counts as not loaded, so waitUntil cannot pass before any thumbnails exist.
        return box.getChildCount() > 0;
    }

    /** Taps the delete icon of a gallery's header and confirms. */
    private static void deleteShown(ViewGroup gallery) {
        ((ViewGroup) gallery.getChildAt(0)).getChildAt(2).performClick();
        idle();
        findText("Yes").performClick();
    }

    @Test
    public void ownPublicPhotosBrowseLikesCommentsDelete() throws Exception {
        signup("pg");
        JSONObject first = upload("apiin/dc", "first photo");
        upload("apiin/dc", "second photo");
        String fan = newName("fan");
        String[] fanCookie = signupDirect(fan, "secret1");
        // The fan adds one apiin/bb entry and one apiin/bp text to the first photo; the gallery
        // shows them as the counts "1 1".
        post(fanCookie, "apiin/bb", "id", first.getString("fID"));
        post(fanCookie, "apiin/bp", "id", first.getString("fID"), "desc", "what a lovely view");
        openProfile();

        ViewGroup pub = strip(R.id.scroll_public);
        // Three children: the add button and the two photos.
        waitUntil("public strip", () -> pub.getChildCount() == 3);
        pub.getChildAt(2).performClick(); // the first photo
        idle();
        popGalleryPub gallery = findShown(popGalleryPub.class);
        ViewGroup box = gallery.findViewById(R.id.box);
        waitUntil("thumbnails loaded", () -> allLoaded(box));
        TextView desc = gallery.findViewById(R.id.desc), likes = gallery.findViewById(R.id.thumb);
        TextView comments = gallery.findViewById(R.id.comments);
        assertEquals("first photo 1 1", text(desc) + " " + text(likes) + " " + text(comments));
        assertEquals(View.VISIBLE, desc.getVisibility());
        // A swipe to the right moves to the second photo, and its counts are "0 0".
        fling(gallery.findViewById(R.id.photo), true);
        waitUntil("second photo shown", () -> text(desc).equals("second photo"));
        assertEquals("0 0", text(likes) + " " + text(comments));
        fling(gallery.findViewById(R.id.photo), false);
        waitUntil("first photo shown", () -> text(desc).equals("first photo"));
        assertEquals("1 1", text(likes) + " " + text(comments));
        likes.performClick();
        // The likers' list shows the fan's name capitalized.
        waitUntil("liker listed", () -> findText(AppUtils.capitalize(fan)) != null);
        comments.performClick();
        waitUntil("comment listed", () -> findText("what a lovely view") != null);

        deleteShown(gallery);
        // The delete reaches the backend, and the gallery, the strip and the count all drop by
        // one.
        waitUntil("deleted", () -> photos("apiin/ar").length() == 1);
        assertEquals("second photo", photos("apiin/ar").getJSONObject(0).getString("fDe"));
        assertEquals(1, box.getChildCount());
        assertEquals(2, pub.getChildCount());
        assertEquals("(1)", shown(R.id.public_photo_count));
    }

    @Test
    public void ownPrivatePhotosBrowseDelete() throws Exception {
        signup("pv");
        upload("apiin/dd", "");
        JSONObject second = upload("apiin/dd", "");
        openProfile();

        ViewGroup pvt = strip(R.id.scroll_pvt);
        waitUntil("private strip", () -> pvt.getChildCount() == 3);
        // Newest first, so child 1 is the second upload.
        pvt.getChildAt(1).performClick(); // the second photo
        idle();
        popGalleryPvt gallery = findShown(popGalleryPvt.class);
        ViewGroup box = gallery.findViewById(R.id.box);
        waitUntil("thumbnails loaded", () -> allLoaded(box));
        // In the gallery's own box the tapped second photo is child 0, and it starts selected.
        assertTrue(box.getChildAt(0).isSelected());
        fling(gallery.findViewById(R.id.photo), false);
        // A swipe to the left selects child 1, the first photo.
        waitUntil("moved to the first photo", () -> box.getChildAt(1).isSelected());

        deleteShown(gallery);
        waitUntil("deleted", () -> photos("apiin/at").length() == 1);
        // The photo left on the backend is the second one, so the delete removed the photo shown,
        // not the one opened.
        assertEquals(second.getString("fID"), photos("apiin/at").getJSONObject(0).getString("fID"));
        assertEquals(1, box.getChildCount());
        assertEquals(2, pvt.getChildCount());
        assertEquals("(1)", shown(R.id.pvt_photo_count));
    }

    @Test
    public void failedReloadHidesTheLoader() throws Exception {
        signup("rl");
        openProfile();
        // Nothing listens on port 1 of the loopback address, so the connection fails.
        StApplication.backendUrl = "http://127.0.0.1:1/"; // the backend can't be reached
        comp.findViewById(R.id.btn_reload).performClick();
        ViewGroup box = comp.findViewById(R.id.box);
        // The loader appears at once after the click and must go away once the request fails.
        assertTrue(box.getChildAt(0) instanceof exLoader);
        waitUntil("loader hidden after the error", () -> !(box.getChildAt(0) instanceof exLoader));
    }

    @Test
    public void interruptedPermissionRequestIsCancelled() throws Exception {
        signup("pm");
        openProfile();
        comp.findViewById(R.id.user_icon).performClick();
        // an interrupted request delivers empty arrays
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        idle();
        // An empty result opens no crop-select popup.
        assertNull(findShown(popCropSelect.class));
    }

    @Test
    public void photoWhoseDownloadFailedLoadsOnTheNextReload() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: bytes that are no image decode to null
        signup("dl");
        openProfile();
        // The upload comes after the tab has loaded, so only a reload lists the photo.
        upload("apiin/dc", "added on another phone");
        comp.findViewById(R.id.btn_reload).performClick();
        StApplication.backendUrl = "http://127.0.0.1:1/"; // the connection drops once the reload is sent
        ViewGroup pub = strip(R.id.scroll_public);
        waitUntil("photo listed", () -> pub.getChildCount() == 2);
        settle(1000); // its download fails
        // Restoring the backend lets the next reload download the photo that failed before.
        StApplication.backendUrl = backend.url();
        comp.findViewById(R.id.btn_reload).performClick();
        // The thumbnail must end up holding a real decoded bitmap.
        waitUntil("photo shown", () -> ((tThumbnail) pub.getChildAt(1)).getImageDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((tThumbnail) pub.getChildAt(1)).getImageDrawable()).getBitmap() != null);
    }
}
