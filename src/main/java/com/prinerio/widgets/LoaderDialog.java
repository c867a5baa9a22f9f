package com.prinerio.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.StApplication;

/**
 * Holds a single static loader. Calling show replaces the stored dialog, so dismiss closes only
 * the most recent one.
 */
public class LoaderDialog {
    private static AlertDialog dialog;
    private static exImageRotator rotator;

    public static void dismiss(){
        if(dialog!=null)dialog.dismiss();
    }
    public static void show(Context context,int iconRes,String message,boolean cancel){
        LayoutInflater inflater =LayoutInflater.from(context);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.ex_float_loader,null);
        TextView tv=(TextView)view.getChildAt(0);
        tv.setText(message);
        Drawable d=StApplication.appContext.getDrawable(iconRes);
        if(d!=null)
            tv.setCompoundDrawablesWithIntrinsicBounds(d,null,null,null);
        // The layout's second child must be an exImageRotator, otherwise this cast throws.
        rotator=(exImageRotator)view.getChildAt(1);

        dialog=new AlertDialog.Builder(context).setView(view).setCancelable(cancel).show();
        rotator.post(new Runnable() {
            @Override
            public void run() {
                // Spins from 0 to 359 degrees around the view's centre (0.5 of its own width and
                // height). Each turn takes 1200 ms at linear speed and repeats without end.
                Animation rotateAnimation = new RotateAnimation(0,359, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
                rotateAnimation.setDuration(1200L);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotator.startAnimation(rotateAnimation);
            }
        });
    }
}
