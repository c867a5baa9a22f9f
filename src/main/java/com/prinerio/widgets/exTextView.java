/*
 * Extends TextView with an optional word filter that, each time the view is attached, replaces
 * case-insensitive matches of a shared word list with asterisks. The filter flag, on by default,
 * and a typeface name come from layout attributes in the constructor.
 */
package com.prinerio.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prinerio.R;
import com.prinerio.util.ProfanityFilter;

public class exTextView extends TextView {
    private boolean filterBlackWords;
    private String typeFaceName;
    private boolean attached = false;

    public exTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray themeStyle = context.getTheme().obtainStyledAttributes(attrs, R.styleable.exTextView,0,0);
        // The filter stays on unless the layout turns it off.
        filterBlackWords = themeStyle.getBoolean(R.styleable.exTextView_filterBlackWords, true);
        typeFaceName = themeStyle.getString(R.styleable.exTextView_typeFaceName);
        themeStyle.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only text present at attach time is filtered; text set later is shown unchanged until
        // the next attach.
        String data = getText().toString();

        // mask listed words case-insensitively
        if(!TextUtils.isEmpty(data) && filterBlackWords) {
            for(int i = 0; i < ProfanityFilter.profanityWords.length; i++) {
                // Each listed word is used as a regular expression with the case-insensitive flag,
                // and every match becomes three asterisks.
                data = data.replaceAll("(?i)" + ProfanityFilter.profanityWords[i],"***");
            }

            setText(data);
        }


    }

    public void setTypeFace(String typeFaceName) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
