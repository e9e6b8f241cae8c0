/*
 * Horizontal progress bar that always measures progress out of 100, whichever constructor builds
 * it.
 */
package com.renratia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar counting from 0 to 100.
 */
public class TBProgressBar extends ProgressBar {

    public TBProgressBar(Context context) {
        this(context, null);
    }

    public TBProgressBar(Context context, AttributeSet attrs) {
        // With no style attribute given, the framework's horizontal progress bar style is applied.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public TBProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The maximum is set here, after the styled attributes are read, so 100 always wins over
        // any max the layout gives.
        setMax(100);
    }
}
