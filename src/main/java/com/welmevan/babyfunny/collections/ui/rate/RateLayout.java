package com.welmevan.babyfunny.collections.ui.rate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of one rate dialog layout: holds the callback that BaseActivity sets, which the layout
 * tells what the user chose.
 */
public abstract class RateLayout extends LinearLayout {

    protected RateDialogCallback callback;

    public RateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(RateDialogCallback callback) {
        this.callback = callback;
    }
}
