package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * rotating records the last of d() (true) or b() (false) called on this view.
 */
public class exButtonRotator extends a.a.a.a.b.a_2 {

    private boolean rotating=false;

    public exButtonRotator(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void b() {
        super.b();
        rotating=false;
    }

    @Override
    public void d() {
        super.d();
        rotating=true;
    }
    public void startRotating(){d();}
    public void stopRotating(){b();}
    public boolean isRotating(){return rotating;}

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        c();
    }
}
