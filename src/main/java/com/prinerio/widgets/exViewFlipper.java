/*
 * Sets its slide-in and fade-out animations right before each move, with the incoming view
 * entering from the right on next and from the left on previous.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.prinerio.R;

public class exViewFlipper extends ViewFlipper {
    public exViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showNext() {
        setInAnimation(this.getContext(), R.anim.right_in_delay);
        setOutAnimation(this.getContext(), R.anim.fade_out);
        super.showNext();
    }

    @Override
    public void showPrevious() {
        setInAnimation(this.getContext(), R.anim.left_in_delay);
        setOutAnimation(this.getContext(), R.anim.fade_out);
        super.showPrevious();
    }
}
