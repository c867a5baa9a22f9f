package com.prinerio.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinerio.R;

/**
 * Shows one custom snackbar at a time. snackbarView keeps only the latest one, and dismiss acts on
 * that.
 */
public class SnackbarHelper {
    private static ViewGroup snackbarView;
    private static int alertLayoutRes=R.layout.snackbar_alert_black;
    private static int infoLayoutRes=R.layout.snackbar_info_black;
    private static void showWithLayout(View parent,int layoutId,String text){
        if(parent instanceof ViewGroup){
            Snackbar snackbar=Snackbar.make(parent,"",Snackbar.LENGTH_INDEFINITE);
            snackbarView = (ViewGroup) snackbar.getView();
            // The view is emptied and its padding set to zero, so the inflated TextView fills it
            // edge to edge.
            snackbarView.removeAllViews();
            snackbarView.setPadding(0,0,0,0);

            LayoutInflater inflater=LayoutInflater.from(snackbarView.getContext());
            // layoutId must inflate to a TextView root, or the cast throws ClassCastException.
            TextView layout=(TextView)inflater.inflate(layoutId,null);
            snackbarView.addView(layout);
            layout.setText(text);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   dismiss();
                }
            });
            // Auto-hides after 10000 ms (10 s) unless a tap hides it first. When the timer fires
            // it hides nothing if a newer snackbar has replaced this one.
            final ViewGroup shownView = snackbarView;
            snackbarView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(snackbarView==shownView)dismiss();
                }
            },10000);
            snackbar.show();
        }
    }
    public static void showAlert(View parent,String text){
        showWithLayout(parent,R.layout.snackbar_alert_black,text);
    }
    private static void dismiss() {
        // Slides the view down by its own height over 400 ms, then sets it to GONE. For example, a
        // 120 px bar ends 120 px lower. Only the view is moved, and nothing here is called on the
        // Snackbar.
        final ObjectAnimator yAnimator = ObjectAnimator.ofFloat(snackbarView, "translationY", 0f, snackbarView.getHeight());
        yAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                snackbarView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        yAnimator.setDuration(400);
        yAnimator.start();
    }
}
