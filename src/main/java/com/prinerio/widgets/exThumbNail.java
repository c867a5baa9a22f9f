/*
 * Gives an image view a white thumbnail background, applied each time it is attached to a window.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prinerio.R;

public class exThumbNail extends ImageView {

    public exThumbNail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public exThumbNail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.setBackground(getContext().getDrawable(R.drawable.bg_thumbnail_white));
    }
}
