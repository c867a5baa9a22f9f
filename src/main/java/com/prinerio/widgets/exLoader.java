/*
 * A spinner row. When it is attached to a window it makes itself visible and spins its first
 * child, which must be an ImageView, around that child's center; when it is detached the spin is
 * cleared. The two callbacks set and clear the attached flag, and the posted start checks that
 * flag so it cannot begin after the view has left the window.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class exLoader extends RelativeLayout {

    private RotateAnimation spinAnimation;
    private ImageView spinnerImage;
    private boolean attached = false;
    private exLoader self = this;

    public exLoader(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
        attached = true;
        self.setVisibility(View.VISIBLE);
        if (spinnerImage == null) {
            // Looked up on the first attach only and reused on later attaches.
            spinnerImage = (ImageView) this.getChildAt(0);
            spinnerImage.setDrawingCacheEnabled(true);
        }

        // Started on the UI thread after attach, unless a detach came first
        post(new Runnable() {
            @Override
            public void run() {
                if (!attached) return;
                if (spinAnimation == null) {

                    // Built once and reused: 0 to 359 degrees about the image center, one turn
                    // every 1200 ms at constant speed, repeating without end.
                    spinAnimation
                            = new RotateAnimation(
                            0,
                            359,
                            Animation.RELATIVE_TO_SELF,
                            0.5f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f
                    );

                    spinAnimation.setDuration(1200);
                    spinAnimation.setInterpolator(new LinearInterpolator());
                    spinAnimation.setRepeatCount(Animation.INFINITE);
                }

                spinnerImage.startAnimation(spinAnimation);
            }
        });

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // A spin can only have been started if the animation was created, so the check skips
        // clearing otherwise.
        if (spinAnimation != null) {
            spinnerImage.clearAnimation();
            spinnerImage.setAnimation(null);
        }
    }

}
