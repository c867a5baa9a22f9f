/*
 * Builds a horizontal row of text tabs from a list of tab items and shows, in a separate
 * container, the child whose index matches the selected tab. setTabs stores the tabs and
 * container, inflates one tab view per item, selects the first tab and reports it to the selection
 * listener, so that listener must be set before setTabs to hear the first selection. Each tab's
 * touch listener records the down position; a lift or cancel at that exact position counts as a
 * tap. A tap over a tab's right-hand icon swaps between its two icons and reports an action
 * string, while any other tap selects the tab.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.model.TabItem;

import java.util.ArrayList;
import java.util.Objects;

public class exTabs extends LinearLayout {
    /**
     * Receives the chosen tab's label and its content view, which can be null when no tab matches.
     */
    public interface OnTabSelectedListener {
        public void onTabSelected(String label, View view);
    }

    /**
     * Receives the tab label and "Default_Dir" or "Changed_Dir", depending on which icon was
     * showing before the tap.
     */
    public interface OnTabDrawClickListener {
        public void onTabDrawClick(String label, String action);
    }

    private ArrayList<TabItem> tabs;
    private ViewGroup contentContainer;

    private OnTabSelectedListener onTabSelectedListener;
    private OnTabDrawClickListener onTabDrawClickListener;

    private Drawable defaultBackground;
    private Drawable selectedBackground;
    /**
     * Down position of the current touch, shared by all tabs and compared exactly against the lift
     * position.
     */
    private int touchDownX;
    private int touchDownY;

    /**
     * Matches by label, so with duplicate labels the first tab item wins; returns null when
     * nothing matches.
     */
    private TabItem findTab(String label) {
        for(int i = 0; i < tabs.size(); i++) {
            TabItem tabItem = tabs.get(i);

            if(Objects.equals(tabItem.label, label)) {
                return tabItem;
            }
        }

        return null;
    }

    /**
     * Tab views are added in list order, so child i of this layout matches tabs[i] and child i of
     * the content container.
     */
    private void initTabs() {
        defaultBackground = getContext().getDrawable(R.drawable.bg_tab_default);
        selectedBackground = getContext().getDrawable(R.drawable.bg_tab_selected);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for(int i = 0; i < tabs.size(); i++) {
            TextView item = (TextView) inflater.inflate(R.layout.tab_item, this, false);
            addView(item);

            TabItem tabItem = tabs.get(i);

            item.setText(tabItem.label);

            if(tabItem.hasDrawable) {
                applyTabDrawable(item, tabItem);
            }

            item.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = false;

                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            exTabs.this.touchDownX = (int)event.getX();
                            exTabs.this.touchDownY = (int)event.getY();
                            // Returning true on down keeps the up or cancel event coming to this
                            // tab.
                            ret = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            ret = handleTabTouchUp(v, event);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            ret = handleTabTouchUp(v, event);
                            break;

                    }

                    return ret;
                }
            });
        }

        // Reads tabs[0], so setTabs needs a list with at least one item.
        selectTab(tabs.get(0).label);
    }

    /**
     * The drawable is loaded once and cached on the tab item for later toggles.
     */
    private void applyTabDrawable(TextView textView, TabItem tabItem) {
        if(tabItem.drawable == null) {
            tabItem.drawable = getContext().getResources().getDrawable(tabItem.drawableResId, null);
        }

        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, tabItem.drawable, null);
    }

    /**
     * Ends by returning false, so only an icon toggle handled by a draw listener consumes the
     * event.
     */
    private boolean handleTabTouchUp(View v, MotionEvent e) {
        TextView textView = (TextView)v;
        int touchUpX = (int)e.getX();
        int touchUpY = (int)e.getY();

        // only a tap that did not move counts as a click
        if(touchDownX == touchUpX && touchDownY == touchUpY) {

            String tabLabel = textView.getText().toString();
            TabItem tabItem = findTab(tabLabel);

            if(tabItem != null && tabItem.hasDrawable) {


                Drawable[] drawables =  textView.getCompoundDrawables();
                Drawable drawable = drawables[2];

                // Hit test for the icon plus a 10-pixel slack: a 300-pixel tab with a 24-pixel
                // icon accepts taps with x at or above 266.
                if(e.getX() >= (textView.getWidth() - drawable.getBounds().width() - 10)) {
                    // Showing the default icon means this tap switches to the selected icon and
                    // reports "Default_Dir"; otherwise it switches back and reports "Changed_Dir".
                    if (Objects.equals(drawable, tabItem.drawable)) {
                        applySelectedTabDrawable(textView, tabItem);
                        if(onTabDrawClickListener != null) {
                            onTabDrawClickListener.onTabDrawClick(textView.getText().toString(), "Default_Dir");
                            return true;
                        }
                    } else {
                        applyTabDrawable(textView, tabItem);
                        if(onTabDrawClickListener != null) {
                            onTabDrawClickListener.onTabDrawClick(textView.getText().toString(), "Changed_Dir");
                            return true;
                        }
                    }
                }

            }

            // Also reached after an icon toggle when no draw listener is set, so the tab is
            // selected as well.
            View itemContent = selectTab(textView.getText().toString());

            if(onTabSelectedListener != null) {
                onTabSelectedListener.onTabSelected(textView.getText().toString(), itemContent);
            }
        }

        return false;
    }

    // highlights the tab with the given label and shows the content view at the same index
    private View selectTab(String label) {
        int childIndex = -1;

        for(int i = 0; i < this.getChildCount(); i++) {
            TextView tabText = (TextView)this.getChildAt(i);

            // Every tab whose text equals the label is highlighted; with duplicates, the last
            // match chooses the content child.
            if(Objects.equals(tabText.getText().toString(), label)) {
                tabText.setTextColor(getContext().getColor(R.color.tab_text_selected));
                tabText.setBackground(selectedBackground);
                childIndex = i;
            }
            else {
                tabText.setTextColor(getContext().getColor(R.color.tab_text_default));
                tabText.setBackground(defaultBackground);
            }
        }

        View contentView = null;

        // When no tab matches, the content children keep their current visibility and null is
        // returned.
        if(childIndex >= 0) {
            for(int i = 0; i < contentContainer.getChildCount(); i++) {
                View child = contentContainer.getChildAt(i);

                if(childIndex == i) {
                    contentView = child;
                    child.setVisibility(View.VISIBLE);
                }
                else {
                    child.setVisibility(View.GONE);
                }
            }
        }

        return contentView;
    }

    private void applySelectedTabDrawable(TextView textView, TabItem tabItem) {
        // Loaded once and cached like the default drawable.
        if(tabItem.selectedDrawable == null) {
            tabItem.selectedDrawable = getContext().getResources().getDrawable(tabItem.selectedDrawableResId, null);
        }

        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, tabItem.selectedDrawable, null);
    }

    public exTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabs(ArrayList<TabItem> tabs, ViewGroup contentView) {
        this.setOrientation(HORIZONTAL);
        this.tabs = tabs;
        this.contentContainer = contentView;

        initTabs();

        if(onTabSelectedListener != null) {
            // Reports the first tab with content child 0, matching the selection made in initTabs.
            onTabSelectedListener.onTabSelected(this.tabs.get(0).label, this.contentContainer.getChildAt(0));
        }
    }

    public void setOnTabDrawClicked(OnTabDrawClickListener onTabDrawClickListener) {
        this.onTabDrawClickListener = onTabDrawClickListener;
    }

    public void setOnTabSelected(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

}
