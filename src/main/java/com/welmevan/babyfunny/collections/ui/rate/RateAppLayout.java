package com.welmevan.babyfunny.collections.ui.rate;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welmevan.babyfunny.collections.R;

/**
 * Root of dialog_rate_app: the user picks 1 to 5 stars (type 2). Four or five stars lead to the
 * store ("RateStarKey" true); fewer lead to the feedback form.
 */
public class RateAppLayout extends RateLayout {

    private RatingBar ratingBar;
    private TextView statusText;
    private Button submitButton;

    public RateAppLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ratingBar = findViewById(R.id.rate_stars_bar);
        statusText = findViewById(R.id.rate_stars_status);
        submitButton = findViewById(R.id.rate_stars_submit);
        // Nothing can be sent before a star is picked.
        showSubmit(false);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            statusText.setText(statusOf((int) rating));
            showSubmit(rating >= 1);
        });
        submitButton.setOnClickListener(v -> {
            int stars = (int) ratingBar.getRating();
            Bundle data = new Bundle();
            data.putBoolean("RateStarKey", stars >= 4);
            data.putString("RateStatusKey", statusOf(stars));
            data.putInt("StarCountKey", stars);
            callback.onRateDialogResult(2, data);
        });
        findViewById(R.id.rate_stars_later).setOnClickListener(v -> callback.onDialogDismissed(2));
    }

    private void showSubmit(boolean enabled) {
        submitButton.setEnabled(enabled);
        submitButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * The short word for a star count (R.array.rate_status, 1 to 5 stars); "" for none.
     */
    private String statusOf(int stars) {
        String[] statuses = getResources().getStringArray(R.array.rate_status);
        return stars >= 1 && stars <= statuses.length ? statuses[stars - 1] : "";
    }
}
