/*
 * The root screen: a content container as its first child and a bottom nav bar as its second, both
 * built from a list of NavItem entries. setItems() inflates one content view and one nav TextView
 * per item at the same index, so position links a nav, its content and its NavItem. Clicking a nav
 * calls select(), which swaps the visible content with a slide animation, restyles the navs and
 * calls release() on the newly shown component once its animation ends. A bold typeface marks the
 * active nav, and both the click handler and setNotifyDrawable() read it.
 */
package com.prinerio.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.component.ViewComponent;
import com.prinerio.model.NavItem;

import java.util.ArrayList;
import java.util.Objects;

public class compMain extends LinearLayout {

    /**
     * Holds the most recently constructed instance for getInstance().
     */
    private static compMain instance;

    private ViewGroup contentContainer;
    private ViewGroup navContainer;

    private ArrayList<NavItem> navItems;
    /**
     * Set by select() to the content child that was visible before the switch.
     */
    private ViewComponent activeView;

    public compMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
    }

    private void setIdleStyle(TextView nav, NavItem item) {
        // Drawables are loaded once and cached on the NavItem, so later restyles reuse them.
        if (item.idleIcon == null) {
            item.idleIcon = nav.getContext().getDrawable(item.idleIconRes);
        }
        nav.setTypeface(Typeface.DEFAULT);
        nav.setTextColor(getContext().getColor(R.color.nav_idle));
        nav.setCompoundDrawablesRelativeWithIntrinsicBounds(null, item.idleIcon, null, null);
    }

    private void setActiveStyle(TextView nav, NavItem item) {
        if (item.activeIcon == null) {
            item.activeIcon = nav.getContext().getDrawable(item.activeIconRes);
        }
        nav.setTypeface(Typeface.DEFAULT_BOLD);
        nav.setTextColor(getContext().getColor(R.color.nav_active));
        nav.setCompoundDrawablesRelativeWithIntrinsicBounds(null, item.activeIcon, null, null);
    }

    public static compMain getInstance() {
        return instance;
    }

    private void setNotifyDrawable(String navName) {
        for (int i = 0; i < navContainer.getChildCount(); i++) {
            View v = navContainer.getChildAt(i);
            if (v instanceof TextView) {
                TextView nav = (TextView) v;
                // Navs are matched by their displayed text, so navName must equal a NavItem title.
                if (!Objects.equals(nav.getText().toString(), navName)) {
                    continue;
                }
                if (nav.getTypeface().getStyle() == Typeface.BOLD) {
                    //active tab, no notification!
                    continue;
                }
                // The inner loop acts only when ii equals i, so it picks navItems.get(i). This
                // relies on navs and items sharing positions.
                for (int ii = 0; ii < navItems.size(); ii++) {
                    if (ii != i) {
                        continue;
                    }
                    NavItem item = navItems.get(ii);
                    if (item.notifyIcon == null) {
                        item.notifyIcon = getContext().getDrawable(item.notifyIconRes);
                    }
                    if (item.notifyIcon != null) {
                        // The notify icon replaces the top drawable until select() restyles this
                        // nav, which resets it to the idle or active icon.
                        nav.setCompoundDrawablesWithIntrinsicBounds(null, item.notifyIcon, null, null);
                    }
                }
            }
        }
    }

    /**
     * Shows the content child whose compName equals tabName, hides the visible one and marks the
     * nav titled tabName active. Returns null if there is no match or it is already shown. Every
     * content child must implement ViewComponent, or the cast throws.
     */
    public ViewComponent select(String tabName) {
        //selected tab
        activeView = null;
        this.selectedView = null;
        ViewComponent selectedView = null;
        int activeIndex = -1;
        int selectedIndex = -1;
        // One pass finds both the currently visible child and the child whose compName equals
        // tabName. If several children are visible, the last one wins.
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            ViewComponent view = (ViewComponent) contentContainer.getChildAt(i);
            if (view.getViewVisibility() == View.VISIBLE) {
                activeView = view;
                activeIndex = i;
            }
            if (Objects.equals(view.getCompName(), tabName)) {
                selectedView = view;
                selectedIndex = i;
            }
        }
        if (selectedView == null) {
            //not found
            return null;
        }
        this.selectedView = selectedView;

        // Selecting the screen already on display changes nothing and returns null, just like an
        // unknown name.
        if (this.selectedView.getViewVisibility() == View.VISIBLE) {
            return null;
        }

        // Each nav and its NavItem share an index, so the nav titled tabName becomes bold and all
        // others become idle. This also clears any notify icon.
        for (int i = 0; i < navContainer.getChildCount(); i++) {
            TextView n = (TextView) navContainer.getChildAt(i);
            if (Objects.equals(n.getText().toString(), tabName)) {
                setActiveStyle(n, navItems.get(i));
            } else {
                setIdleStyle(n, navItems.get(i));
            }
        }

        //change visibility
        if (activeView != null) {
            activeView.setViewVisibility(View.GONE);
        }
        Animation anim = null;
        // Moving to a lower index slides in from the left, otherwise from the right: going from
        // index 2 to 0 gives left_in_now, and from 0 to 2 gives right_in_now. With no visible
        // child, activeIndex is -1 and right_in_now is used.
        if (activeIndex > selectedIndex) {
            //select down <- (left to right)
            anim = AnimationUtils.loadAnimation(getContext(), R.anim.left_in_now);
        } else {
            //select up -> (right to left)
            anim = AnimationUtils.loadAnimation(getContext(), R.anim.right_in_now);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The component's release() waits until the slide-in finishes. For the screens in
                // this package, release() is where loading starts.
                compMain.this.selectedView.release();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.selectedView.setViewVisibility(View.VISIBLE);
        this.selectedView.setViewAnimation(anim);

        return this.selectedView;
    }

    private ViewComponent selectedView;

    public void refreshInboxDrawable() {
        // This needs a compInbox to have been constructed, because its constructor is what sets
        // the instance.
        setNotifyDrawable(compInbox.getInstance().getCompName());
    }

    public void setItems(ArrayList<NavItem> items) {

        navItems = items;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // setItems() requires the layout to already have the two containers as children 0 and 1.
        contentContainer = (ViewGroup) this.getChildAt(0);
        navContainer = (ViewGroup) this.getChildAt(1);

        for (int i = 0; i < navItems.size(); i++) {
            NavItem item = navItems.get(i);

            //content
            View content = inflater.inflate(
                    item.layoutRes,
                    contentContainer,
                    false
            );
            // Adding at index i keeps content order equal to NavItem order, and select() relies on
            // that order for the animation direction.
            contentContainer.addView(content, i);

            //navs
            TextView nav = (TextView) inflater.inflate(
                    R.layout.nav_bottom_item,
                    navContainer,
                    false
            );
            nav.setText(item.title);
            navContainer.addView(nav, i);

            //styling
            nav.setText(item.title);
            // The first nav is styled active up front, and the select() call below then shows its
            // content.
            if (i == 0) {
                setActiveStyle(nav, item);
            } else {
                setIdleStyle(nav, item);
            }
            nav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView nav = (TextView) v;
                    // A bold typeface means this nav is already active, so a click on it is
                    // ignored.
                    if (nav.getTypeface().getStyle() == Typeface.BOLD) {
                        //active tab
                        return;
                    }

                    String navName = nav.getText().toString();
                    select(navName);
                }
            });
        }
        //select the first item by default
        select(navItems.get(0).title);
    }
}
