package com.prinerio.component;

import android.view.animation.Animation;

/**
 * This interface is designed for UI componemt on page
 */

public interface ViewComponent {
    //set visibility
    void setViewVisibility(int visibility);
    //get component name
    String getCompName();
    //get visibility
    int getViewVisibility();
    //set the animation of the view
    void setViewAnimation(Animation animation);
    void release();
}
