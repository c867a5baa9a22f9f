package com.prinerio.model;

import android.widget.ImageView;

/**
 * Plain holder pairing an image view with the folder prefix and key of the image it shows.
 */
public class UserIconInfo {
    public ImageView icon;
    public String filePrefix;
    public String md5Key;

    public UserIconInfo(ImageView icon, String filePrefix, String md5Key) {
        this.icon = icon;
        this.filePrefix = filePrefix;
        this.md5Key = md5Key;
    }
}
