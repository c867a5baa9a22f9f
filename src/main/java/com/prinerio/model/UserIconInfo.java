package com.prinerio.model;

import android.widget.ImageView;

/**
 * Plain holder pairing an image view with the name and subtitle shown beside it.
 */
public class UserIconInfo {
    public ImageView icon;
    public String name;
    public String subtitle;

    public UserIconInfo(ImageView icon, String name, String subtitle) {
        this.icon = icon;
        this.name = name;
        this.subtitle = subtitle;
    }
}
