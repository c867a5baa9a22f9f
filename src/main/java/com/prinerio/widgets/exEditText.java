package com.prinerio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Adds nothing to EditText. Only the XML inflation constructor exists.
 */
public class exEditText extends EditText {

    public exEditText(Context context, AttributeSet attrs){
        super(context,attrs);
    }

}
