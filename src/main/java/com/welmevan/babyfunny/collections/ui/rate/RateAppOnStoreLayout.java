package com.welmevan.babyfunny.collections.ui.rate;

import android.content.Context;
import android.util.AttributeSet;

import com.welmevan.babyfunny.collections.R;

/**
 * Root of dialog_invite_rate_store: after a good rating, offers to rate the app on the store
 * (type 3).
 */
public class RateAppOnStoreLayout extends RateLayout {

    public RateAppOnStoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.rate_store_ok).setOnClickListener(v -> callback.onRateDialogResult(3, null));
        findViewById(R.id.rate_store_later).setOnClickListener(v -> callback.onDialogDismissed(3));
    }
}
