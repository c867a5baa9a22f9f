package com.prinerio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinerio.R;

/**
 * Header layout with fixed child order: 0 is the title TextView, 1 is the left exImageRotator, and
 * 2 is the right exImageRotator.
 */
public class exHeader  extends RelativeLayout {
    private exHeader headerView = this;
    private int headerBackground;

    public exHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.exHeader, 0, 0);
        // exBackground is read as an int colour, with 0 meaning unset. Because of that, fully
        // transparent black (0x00000000) cannot be chosen.
        headerBackground = a.getInt(R.styleable.exHeader_exBackground, 0);
        a.recycle();
    }
    public exImageRotator setRightDrawable(int drawableId){
        exImageRotator image = (exImageRotator) headerView.getChildAt(2);
        Drawable d=getResources().getDrawable(drawableId,null);
        if(d!=null){
            image.setImageDrawable(d);
            // The right image becomes visible only once a drawable has been set on it.
            image.setVisibility(VISIBLE);
        }
        return image;
    }
    public exImageRotator getLeftDrawable(){
        exImageRotator image = (exImageRotator) headerView.getChildAt(1);
       image.setVisibility(VISIBLE);
       return image;
    }
    public void setTitle(String title){
        TextView tv = (TextView) headerView.getChildAt(0);
        tv.setText(title);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applied on every attach, overriding any background set after construction.
        if(headerBackground!=0)headerView.setBackgroundColor(headerBackground);
    }
}
