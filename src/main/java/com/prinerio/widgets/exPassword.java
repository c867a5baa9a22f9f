/*
 * Provides a text field with an eye icon at its right edge that switches the text between masked
 * and plain display. The constructor loads both icons and shows the closed-eye one; on finger
 * lift, a touch listener checks whether the tap landed over that right-hand icon and, if so, swaps
 * both the transformation method and the icon, so the icon on screen records which mode is active.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.prinerio.R;

import java.util.Objects;

public class exPassword extends EditText {

    /**
     * Self reference used inside the anonymous listener, where this would mean the listener.
     */
    private exPassword editText = this;
    private Drawable eyeOpenIcon;
    private Drawable eyeCloseIcon;

    public exPassword(Context context, AttributeSet attrs) {
        super(context, attrs);

        eyeOpenIcon = getContext().getDrawable(R.drawable.ic_eye_open);
        eyeCloseIcon = getContext().getDrawable(R.drawable.ic_eye_close);

        setCompoundDrawablesWithIntrinsicBounds(null, null, eyeCloseIcon, null);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable[] drawables = editText.getCompoundDrawables();
                    // Index 2 is the right-hand compound drawable, always one of the two eye icons
                    // set here.
                    Drawable drawable = drawables[2];

                    // tap on the eye icon toggles between plain and masked text
                    if(event.getX() >= (editText.getWidth() - drawable.getBounds().width() - 10)) {
                        // Comparing against the stored instance tells which mode is active: closed
                        // eye means masked, so the tap reveals the text.
                        if(Objects.equals(drawable, eyeCloseIcon)) {
                            setTransformationMethod(new SingleLineTransformationMethod());
                            setCompoundDrawablesWithIntrinsicBounds(null,null,eyeOpenIcon,null);
                        } else {
                            setTransformationMethod(new PasswordTransformationMethod());
                            setCompoundDrawablesWithIntrinsicBounds(null,null,eyeCloseIcon,null);
                        }

                        return true;
                    }

                }

                return false;
            }
        });
    }
}
