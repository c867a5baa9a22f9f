/*
 * Reads and writes small text files and WEBP bitmaps in the app's internal files directory,
 * reached through StApplication.appContext. Text goes to prefix + ".txt"; bitmaps go to the prefix
 * with every "/" turned into "_", then the md5 key, then ".webp". The public and private helpers
 * prefix names with "images_public_" or "images_private_", and the own-photo helpers add the
 * current user name, so readOwnPublicPhotos for user ann reads images_public_ann.txt. The Async
 * writers start a new thread when called on the main thread and run inline otherwise; read
 * failures give empty results instead of exceptions.
 */
package com.prinerio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.prinerio.StApplication;
import com.prinerio.image.ImageLoader;
import com.prinerio.model.UserIconInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class FileStorage {
    /**
     * Returns the "Icon" value from the JSON text stored under the user name, or false when the
     * file is missing or empty, is not a JSON object, or has no Icon value readable as a boolean.
     */
    public static boolean readIconFlag(String username) {
        String content = FileStorage.readText(username);
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject data = new JSONObject(content);
                return data.getBoolean("Icon");
            } catch (JSONException e) {
            }
        }
        return false;
    }

    public static String readOwnPublicPhotos() {
        return readText("images/public/".replaceAll("/", "_") + UserUtils.currentUsername);
    }

    /**
     * Callers off the main thread have the file written before return; main-thread callers get a
     * background thread, so a read right after may not see the file yet.
     */
    public static void saveBitmapAsync(final Bitmap bitmap, final String filePrefix, final String md5Key) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    writeBitmap(bitmap, filePrefix, md5Key);
                }
            }).start();
        }
        else {
            writeBitmap(bitmap, filePrefix, md5Key);
        }
    }

    /**
     * Always starts a new thread: if the cached .webp file exists it is decoded there and set on
     * the ImageView through post, which runs on the view's UI thread; otherwise the view, prefix
     * and key go to ImageLoader.enqueue. The file name is built exactly as in writeBitmap, so the
     * two must change together.
     */
    public static void loadImageAsync(final ImageView imageView, final String filePrefix, final String md5Key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File path = imageView.getContext().getFilesDir();
                File localFile = new File(path, filePrefix.replaceAll("/", "_") + md5Key + ".webp");
                if (localFile.exists()) {
                    try (FileInputStream in = new FileInputStream(localFile.getPath())) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    } catch (IOException e) {
                    }
                }
                else {
                    ImageLoader.enqueue(new UserIconInfo(imageView, filePrefix, md5Key));
                }
            }
        }).start();
    }

    public static void writeOwnPublicPhotos(String photosJson) {
        writeTextAsync("images/public/".replaceAll("/", "_") + UserUtils.currentUsername, photosJson);
    }

    public static void writePublicFile(String content, String filePrefix) {
        writeTextAsync("images/public/".replaceAll("/", "_") + filePrefix, content);
    }

    public static void setJsonFieldAsync(final String filePrefix, final String fieldKey, final String fieldValue) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setJsonField(filePrefix, fieldKey, fieldValue);
                }
            }).start();
        }
        else {
            setJsonField(filePrefix, fieldKey, fieldValue);
        }
    }

    /**
     * Always runs on a new thread, so the nested writeTextAsync sees a non-main looper and writes
     * inline on it. Nothing is written when the file is missing or empty or its text is not a JSON
     * object.
     */
    public static void updateLocationAsync(final String country, final String state, final String city, final String filePrefix) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = FileStorage.readText(filePrefix);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        JSONObject data = new JSONObject(content);
                        data.put("Country", country);
                        data.put("State", state);
                        data.put("City", city);
                        FileStorage.writeTextAsync(filePrefix, data.toString());
                    }
                    catch (JSONException e) {
                    }
                }
            }
        }).start();
    }

    public static String readOwnPrivatePhotos() {
        return readText("images/private/".replaceAll("/", "_") + UserUtils.currentUsername);
    }

    public static void writeOwnPrivatePhotos(String photosJson) {
        writeTextAsync("images/private/".replaceAll("/", "_") + UserUtils.currentUsername, photosJson);
    }

    public static void writePrivateFile(String content, String filePrefix) {
        writeTextAsync("images/private/".replaceAll("/", "_") + filePrefix, content);
    }

    public static String readPublicFile(String filePrefix) {
        return readText("images/public/".replaceAll("/", "_") + filePrefix);
    }

    /**
     * Compresses at quality 100 into the WEBP file, overwriting any earlier one; an IOException is
     * caught and ignored, leaving the caller no signal.
     */
    private static void writeBitmap(Bitmap bitmap, String filePrefix, String md5Key) {
        Context context = StApplication.appContext;
        File path = context.getFilesDir();
        File localFile = new File(path, filePrefix.replaceAll("/", "_") + md5Key + ".webp");
        try (FileOutputStream outputStream = new FileOutputStream(localFile.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);
            outputStream.flush();
        }
        catch (IOException e) {
        }
    }

    public static void writeTextAsync(final String filePrefix, final String content) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    writeText(filePrefix, content);
                }
            }).start();
        }
        else {
            writeText(filePrefix, content);
        }
    }

    /**
     * Read-modify-write of one string field in a JSON object file, leaving it unchanged when the
     * file is missing, empty or not a JSON object. Reached only through setJsonFieldAsync, so it
     * is already off the main thread and the write back runs inline.
     */
    private static void setJsonField(String filePrefix, String fieldKey, String fieldValue) {
        String content = readText(filePrefix);
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject data = new JSONObject(content);
                data.put(fieldKey, fieldValue);
                writeTextAsync(filePrefix, data.toString());
            } catch (JSONException e) {
            }
        }
    }

    public static String readPrivateFile(String filePrefix) {
        return readText("images/private/".replaceAll("/", "_") + filePrefix);
    }

    /**
     * Returns "" when the file is missing or empty, the text is not a JSON object, or the key is
     * absent; other value types come back as text from getString.
     */
    public static String readJsonField(String filePrefix, String fieldKey) {
        String content = readText(filePrefix);
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject data = new JSONObject(content);
                return data.getString(fieldKey);
            } catch (JSONException e) {
            }
        }
        return "";
    }

    /**
     * Joins the file's lines with no separator, which leaves JSON intact because its line breaks
     * are only whitespace. A missing file makes openFileInput throw FileNotFoundException, an
     * IOException, and "" is returned.
     */
    public static String readText(String filePrefix) {
        String ret = "";
        try {
            Context context = StApplication.appContext;
            InputStream inputStream = context.openFileInput(filePrefix + ".txt");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (IOException e) {
        }
        return ret;
    }

    /**
     * Replaces the file's whole content with the string's bytes in the platform default charset;
     * errors are caught and ignored.
     */
    private static void writeText(String filePrefix, String content) {
        Context context = StApplication.appContext;
        File path = context.getFilesDir();
        File localFile = new File(path, filePrefix + ".txt");
        try (FileOutputStream outputStream = new FileOutputStream(localFile.getPath())) {
            outputStream.write(content.getBytes());
            outputStream.flush();
        }
        catch (IOException e) {
        }
    }
}
