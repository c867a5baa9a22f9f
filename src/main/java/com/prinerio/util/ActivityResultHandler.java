/*
 * Holds one activity-result listener and one permission-result listener in static fields. Each
 * dispatch method forwards its arguments to the matching listener and then clears it, so a
 * listener hears at most one result, a result arriving with no listener set is dropped, and a new
 * set call replaces a pending listener.
 */
package com.prinerio.util;

import android.content.Intent;

public class ActivityResultHandler {
    public static ActivityResultListener activityResultListener;

    public static PermissionResultListener permissionListener;

    public static void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
            activityResultListener = null;
        }
    }

    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionListener != null) {
            permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionListener = null;
        }
    }

    public interface PermissionResultListener {
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface ActivityResultListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static void setPermissionListener(PermissionResultListener permissionResultListener) {
        ActivityResultHandler.permissionListener = permissionResultListener;
    }

    public static void setActivityResultListener(ActivityResultListener activityResultListener) {
        ActivityResultHandler.activityResultListener = activityResultListener;
    }
}
