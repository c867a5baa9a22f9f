/*
 * A LinearLayout screen component that reports its visibility and accepts animations through the
 * ViewComponent calls, keyed by the component name "Chat". When attached, it keeps its second
 * child as the content container, which release() casts to exLoader.
 */
package com.prinerio.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.prinerio.component.ViewComponent;
import com.prinerio.widgets.exLoader;

public class compChat extends LinearLayout implements ViewComponent {

    /**
     * compMain.select compares this name against the tab name it is given to find this component.
     */
    private String compName  = "Chat";

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    private ViewGroup container;

    public compChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Index 1 assumes the layout puts the content view second. The field stays null until the
        // view is attached.
        container = (ViewGroup) getChildAt(1);
    }

    @Override
    public void release() {
        exLoader tab = (exLoader)container;
    }

    @Override
    public void setViewVisibility(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public int getViewVisibility() {
        return getVisibility();
    }

    @Override
    public void setViewAnimation(Animation animation) {
        setAnimation(animation);
    }
}
