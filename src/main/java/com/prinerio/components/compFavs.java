/*
 * A LinearLayout screen with a tab strip as its first child and a content container as its second,
 * holding three like lists. The first release() builds the tab items and a tab-selected listener,
 * then hands both to exTabs; later calls return at once. When a tab is selected, its list view is
 * tagged and its loadData() runs, so each list loads at most once. A static instance field tracks
 * the attached view for code that reaches it through getInstance().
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
import com.prinerio.widgets.exFavLikeds;
import com.prinerio.widgets.exFavLikers;
import com.prinerio.widgets.exFavMutual;
import com.prinerio.widgets.exListView;
import com.prinerio.widgets.exTabs;

import java.util.ArrayList;

public class compFavs extends LinearLayout implements ViewComponent {

    private String  compName = "Favs";
    /**
     * Guards release() so the tabs and listener are set up only on the first call; nothing here
     * resets it.
     */
    private boolean loaded   = false;

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    private exTabs tabs;
    private ViewGroup container;
    private ArrayList<TabItem> items;

    public compFavs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Children are cast by position: index 0 must be an exTabs and index 1 the ViewGroup that
        // holds the tab pages.
        tabs = (exTabs) getChildAt(0);
        container = (ViewGroup) getChildAt(1);

        // Set on attach and cleared on detach, so getInstance() returns null while this view is
        // not attached.
        instance = this;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (instance == this) instance = null;
    }

    private static compFavs instance;

    public static compFavs getInstance() {
        return instance;
    }

    @Override
    public void release() {
        if(loaded){
            return;
        }
        loaded = true;

        items = new ArrayList<>();
        items.add(new TabItem("Who Liked Me", false, 0, 0));
        items.add(new TabItem("Who I Liked", false, 0, 0));
        items.add(new TabItem("Mutual Like", false, 0, 0));
        tabs.setOnTabSelected(new com.prinerio.widgets.exTabs.OnTabSelectedListener() {
            @Override
            public void onTabSelected(String tabName, View view) {
                if(!(view instanceof exListView)){
                    return;
                }
                exListView container = (exListView)view;
                // A non-null tag means this list was loaded on an earlier selection, so selecting
                // the tab again does not reload it.
                if(container.getTag() != null){
                    return;
                }
                container.setTag("1");
                // These strings must match the TabItem titles above exactly. A name with no case
                // falls through, leaving the tag set without loading anything.
                switch (tabName){
                    case "Who Liked Me":{
                        showLikersList(container);
                        break;
                    }
                    case "Who I Liked":{
                        showLikedList(container);
                        break;
                    }
                    case "Mutual Like":{
                        showMutualList(container);
                        break;
                    }
                }
            }
        });
        tabs.setTabs(items, container);
    }

    private void showLikedList(exListView container){
        // The cast requires the page for this tab to be an exFavLikeds; any other widget type
        // throws ClassCastException.
        exFavLikeds tab = (exFavLikeds)container;
        tab.loadData();
    }

    private void showLikersList(exListView container){
        exFavLikers tab = (exFavLikers)container;
        tab.loadData();
    }

    private void showMutualList(exListView container){
        exFavMutual tab = (exFavMutual)container;
        tab.loadData();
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
