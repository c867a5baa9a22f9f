package com.prinerio.model;

import android.graphics.drawable.Drawable;

/**
 * One bottom navigation entry of compMain; the Drawable fields cache the icons once compMain loads them.
 */
public class NavItem {

    public int idleIconRes;
    public int activeIconRes;
    public int notifyIconRes;
    public int layoutRes;
    public String title;
    public Drawable idleIcon;
    public Drawable activeIcon;
    public Drawable notifyIcon;

    public NavItem(int idleIconRes, int activeIconRes, int notifyIconRes, int layoutRes, String title) {
        this.idleIconRes = idleIconRes;
        this.activeIconRes = activeIconRes;
        this.notifyIconRes = notifyIconRes;
        this.layoutRes = layoutRes;
        this.title = title;
    }
}
