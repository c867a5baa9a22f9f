package com.prinerio.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.prinerio.StApplication;
import com.prinerio.model.UserIconInfo;
import com.prinerio.util.FileStorage;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * this class is used for loading and displaying icons, one at a time from a queue
 */
public class ImageLoader {

    /**
     * Shared by all callers; the head is the request being downloaded and stays in the queue until
     * its download finishes.
     */
    private static ArrayList<UserIconInfo> queue = new ArrayList<>();
    /**
     * True while a download runs, so only one icon loads at a time.
     */
    private static boolean busy = false;

    //add a requested url (icon info) to queue
    public static void enqueue(UserIconInfo n) {
        if(queue == null) queue = new ArrayList<>();
        queue.add(n);
        loadNext();
    }

    //resume queue
    static void resumeQueue(){
        loadNext();
    }

    // load next object in queue
    private static void loadNext() {
        if(queue.size() > 0 && !busy) {
            busy = true;
            UserIconInfo n = queue.get(0);
            // The String array is only passed through; the URL is built from the request's fields.
            new BitmapTask(n).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
    }

    //downloading task to run in background
    static private class BitmapTask extends AsyncTask {

        private UserIconInfo request;

        //constructor
        public BitmapTask(UserIconInfo request) {
            this.request = request;
        }

        //download given bitmap from url and convert it to bitmap
        protected Bitmap downloadBitmap(String... urls) {
            Bitmap bitmap = null;
            // URL is backendUrl + filePrefix + md5Key + ".webp"; any exception leaves the bitmap null.
            try (InputStream in = new URL(StApplication.backendUrl+request.filePrefix+request.md5Key+".webp").openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }catch(Exception e){}
            return bitmap;
        }

        //after the bitmap has been loaded, show it and load next object in queue
        protected void onBitmapLoaded(Bitmap bitmap) {
            //save bitmap; a failed download saves nothing, so the next load tries again
            if(bitmap != null) FileStorage.saveBitmapAsync(bitmap, request.filePrefix, request.md5Key);
            //display bitmap in view
            if(request.icon != null && bitmap!= null && bitmap.getByteCount()>0) {
                request.icon.setImageDrawable(null);
                request.icon.setImageBitmap(bitmap);
            }
            // The head is removed and busy is cleared before resuming, so loadNext starts the next
            // request.
            queue.remove(0);
            busy = false;
            resumeQueue();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so view updates and queue changes happen there.
            onBitmapLoaded((Bitmap)result);
        }
    }
}
