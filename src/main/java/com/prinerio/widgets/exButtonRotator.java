package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

/**
 * rotating records the last of startAnimation() (true) or revertAnimation() (false) called on
 * this view.
 */
public class exButtonRotator extends CircularProgressButton {

    private boolean rotating=false;

    public exButtonRotator(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void revertAnimation() {
        super.revertAnimation();
        rotating=false;
    }

    @Override
    public void startAnimation() {
        super.startAnimation();
        rotating=true;
    }
    public void startRotating(){startAnimation();}
    public void stopRotating(){revertAnimation();}
    public boolean isRotating(){return rotating;}

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dispose();
    }
}
