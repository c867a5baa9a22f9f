/*
 * Shows a drawable in a full-screen popup: the first child, a PhotoView, displays it, and tapping
 * the second child closes the popup.
 */
package com.prinerio.Popups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoView;

public class popPhotoZoom extends RelativeLayout {
    private popPhotoZoom rootView = this;
    private PopupWindow popupWindow;

    public popPhotoZoom(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public void showImage(Drawable imageDrawable) {
        // Focusable and parent-sized; each showImage call creates a new window.
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        ((PhotoView)getChildAt(0)).setImageDrawable(imageDrawable);
        // Index 1 must be the close control, so this depends on the layout's child order.
        getChildAt(1).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                }
        );
    }
}
