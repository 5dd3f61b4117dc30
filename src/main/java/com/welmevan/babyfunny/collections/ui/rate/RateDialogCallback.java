package com.welmevan.babyfunny.collections.ui.rate;

import android.os.Bundle;

/**
 * Told by the rate dialog layouts what the user chose. Types: 1 invite, 2 stars, 3 store,
 * 4 feedback.
 */
public interface RateDialogCallback {

    /**
     * The user went on from dialog {@code type}; {@code data} holds its answers, or is null.
     */
    void onRateDialogResult(int type, Bundle data);

    /**
     * The user closed dialog {@code type} without going on.
     */
    void onDialogDismissed(int type);
}
