/*
 * Swaps a ViewGroup's content for an inflated loading widget and back. showLoader hides every
 * child and inserts the loader at index 0. hideLoader relies on that position to find and remove
 * it, then makes every child visible, so both calls must be made on the same parent.
 */
package com.prinerio.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinerio.R;
import com.prinerio.widgets.exLoader;

public class LoaderUtils {
    private static void setChildrenVisible(ViewGroup viewGroup, boolean visible) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (visible) viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
            else viewGroup.getChildAt(i).setVisibility(View.GONE);
        }
    }

    public static boolean showLoader(ViewGroup parent) {
        boolean loaderInitialized = false;

        // A loader already at index 0 means an earlier showLoader has not been undone, so nothing
        // is added and false is returned.
        if (parent.getChildCount() > 0 && parent.getChildAt(0) instanceof exLoader) {
            //Loader already initialized
        } else {
            setChildrenVisible(parent, false);
            exLoader loader = (exLoader) LayoutInflater.from(parent.getContext()).inflate(R.layout.ex_loader, parent, false);
            // Index 0 is where hideLoader looks. The loader is added after the children are
            // hidden, so it stays visible.
            parent.addView(loader, 0);
            loaderInitialized = true;
        }

        return loaderInitialized;
    }

    public static boolean hideLoader(ViewGroup parent) {
        boolean loaderFound = true;
        // getChildAt returns null for an empty parent, which fails the instanceof test and returns
        // false.
        View view = parent.getChildAt(0);
        if (view instanceof exLoader) {
            parent.removeView(view);
            // Every remaining child becomes VISIBLE, including any that were hidden before
            // showLoader.
            setChildrenVisible(parent, true);
        } else loaderFound = false;
        return loaderFound;
    }
}
