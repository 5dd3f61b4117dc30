/*
 * Invite view whose two buttons report to the callback held by RateLayout: OK sends result type 1
 * with no data, and Later sends a dismissal of type 1. The callback must be set before either
 * button is tapped.
 */
package com.welmevan.babyfunny.collections.ui.rate;

import android.content.Context;
import android.util.AttributeSet;

import com.welmevan.babyfunny.collections.R;

/**
 * Root of dialog_invite_rate_app: asks whether the user wants to rate the app (type 1).
 */
public class InviteRateAppLayout extends RateLayout {

    public InviteRateAppLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.rate_invite_ok).setOnClickListener(v -> callback.onRateDialogResult(1, null));
        findViewById(R.id.rate_invite_later).setOnClickListener(v -> callback.onDialogDismissed(1));
    }
}
