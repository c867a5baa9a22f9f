package com.prinerio.model;

import android.graphics.drawable.Drawable;

/**
 * One tab of exTabs; the Drawable fields cache the icons once exTabs loads them.
 */
public class TabItem {

    public String label;
    public boolean hasDrawable;
    public int drawableResId;
    public int selectedDrawableResId;
    public Drawable drawable;
    public Drawable selectedDrawable;

    public TabItem(String label, boolean hasDrawable, int drawableResId, int selectedDrawableResId) {
        this.label = label;
        this.hasDrawable = hasDrawable;
        this.drawableResId = drawableResId;
        this.selectedDrawableResId = selectedDrawableResId;
    }
}
