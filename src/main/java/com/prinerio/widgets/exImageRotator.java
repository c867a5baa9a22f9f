package com.prinerio.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * ImageView that swaps in a loading image and spins it. stopRotation restores the image shown
 * before setLoadingImage.
 */
public class exImageRotator extends ImageView {
    private RotateAnimation rotateAnimation;
    private Drawable originalDrawable;
    /**
     * There is one executor per view. It is shut down on detach, and a later startRotation makes a
     * new one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean rotating=false;
    private Future future;
    public exImageRotator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private void startRotation(){
        // rotating is set before any work, so repeated calls while spinning return immediately.
        if(!rotating){
            rotating=true;
            if(future!=null)future.cancel(true);
            if(executor.isShutdown())executor = Executors.newSingleThreadExecutor();
            try {
                // Builds or resets the animation on the executor and waits for it
                future=executor.submit(new Callable<Object>() {
                    @Override
                    public Object call(){
                        if(rotateAnimation==null){
                            // Turns 0 to 359 degrees around the centre every 600 ms (100 turns per
                            // minute). fillAfter keeps the last frame.
                            rotateAnimation= new RotateAnimation(0,359, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
                            rotateAnimation.setInterpolator(new LinearInterpolator());
                            rotateAnimation.setDuration(600L);
                            rotateAnimation.setRepeatCount(Animation.INFINITE);
                            rotateAnimation.setFillAfter(true);
                        }else rotateAnimation.reset();
                        return null;
                    }
                });
                // Blocks the calling thread until the animation exists, so startAnimation never
                // receives null.
                future.get();
                startAnimation(rotateAnimation);
                rotating=true;

            } catch (ExecutionException | InterruptedException e) {}
        }
    }
    /**
     * Call only after a rotation has started. future is null until then; rotateAnimation is also
     * null after a detach.
     */
    public void stopRotation(){
        rotating=false;
        future.cancel(true);
        if(rotateAnimation!=null)rotateAnimation.cancel();
        clearAnimation();
        if(originalDrawable!=null)setImageDrawable(originalDrawable);
    }
    public void setLoadingImage(int imageId){
        // The current drawable is captured even when imageId does not resolve. In that case
        // nothing else changes. While rotating, the drawable captured first is kept.
        if(!rotating)originalDrawable = getDrawable();
        if(getContext().getDrawable(imageId)!=null){
            setImageDrawable(getContext().getDrawable(imageId));
            startRotation();
        }
    }
    public boolean isRotating(){
        return rotating;
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        executor.shutdown();
        if(rotateAnimation!=null){
            clearAnimation();
            // Cleared so that a later start builds a new animation instead of resetting this one.
            rotateAnimation=null;
        }
    }
}
