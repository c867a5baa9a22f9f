/*
 * A LinearLayout screen with a tab strip and a container holding two message lists, Inbox and
 * Sent. The first release() registers the tab items and a listener with exTabs. Selecting a tab
 * tags its list view and calls setup() once per list. The static instance is set in the
 * constructor and never cleared, so getInstance() returns the most recently constructed view;
 * compMain uses it to look up this screen's name.
 */
package com.prinerio.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.prinerio.component.ViewComponent;
import com.prinerio.model.TabItem;
import com.prinerio.widgets.exListView;
import com.prinerio.widgets.exMsgInbox;
import com.prinerio.widgets.exMsgSent;
import com.prinerio.widgets.exTabs;

import java.util.ArrayList;

public class compInbox extends LinearLayout implements ViewComponent {

    /**
     * compMain.refreshInboxDrawable() passes this name to find the nav entry, so it must equal
     * that entry's displayed title.
     */
    private String  compName = "Message";
    private boolean loaded   = false;

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    private exTabs tabs;
    private ViewGroup container;

    public compInbox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set here rather than on attach, so getInstance() is non-null as soon as the view is
        // constructed, even before it is shown.
        instance = this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        tabs = (exTabs) getChildAt(0);
        container = (ViewGroup) getChildAt(1);
    }

    private static compInbox instance;

    public static compInbox getInstance() {
        return instance;
    }

    @Override
    public void release() {
        if(loaded){
            return;
        }
        loaded = true;

        ArrayList<TabItem> items = new ArrayList<>();
        items.add(new TabItem("Inbox", false, 0, 0));
        items.add(new TabItem("Sent", false, 0, 0));
        tabs.setOnTabSelected(new com.prinerio.widgets.exTabs.OnTabSelectedListener() {
            @Override
            public void onTabSelected(String tabName, View view) {
                if(!(view instanceof exListView)){
                    return;
                }
                exListView container = (exListView)view;
                // The "1" tag marks a list whose setup() has already run, so later selections of
                // that tab skip it.
                if(container.getTag() != null){
                    return;
                }
                container.setTag("1");
                switch (tabName){
                    case "Inbox":{
                        showInbox(container);
                        break;
                    }
                    case "Sent":{
                        showSent(container);
                        break;
                    }
                }
            }
        });
        tabs.setTabs(items, container);
    }

    private void showInbox(exListView container){
        exMsgInbox tab = (exMsgInbox)container;
        tab.setup();
    }

    private void showSent(exListView container){
        exMsgSent tab = (exMsgSent)container;
        tab.setup();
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
