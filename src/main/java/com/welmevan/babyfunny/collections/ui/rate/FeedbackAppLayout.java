/*
 * Feedback form view that wires its status line, text box and two buttons once inflated.
 * setRateStatus writes into the status line from the star dialog's Bundle. Send passes the trimmed
 * text to the callback held by RateLayout, and Cancel reports a dismissal of type 4. setRateStatus
 * and both buttons rely on onFinishInflate having run, and the buttons also need the callback to
 * be set.
 */
package com.welmevan.babyfunny.collections.ui.rate;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.welmevan.babyfunny.collections.R;

/**
 * Root of dialog_feedback_app: after a low rating, asks what to improve (type 4). The text
 * written is sent as "FeedbackContentKey".
 */
public class FeedbackAppLayout extends RateLayout {

    private TextView statusText;
    private EditText feedbackText;

    public FeedbackAppLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the rating that led here: "StarCountKey" (int) and "RateStatusKey" (String).
     */
    public void setRateStatus(Bundle data) {
        // A Bundle without these keys formats as 0 stars and a null status.
        statusText.setText(getContext().getString(R.string.rate_feedback_status,
                data.getInt("StarCountKey"), data.getString("RateStatusKey")));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        statusText = findViewById(R.id.rate_feedback_status);
        feedbackText = findViewById(R.id.rate_feedback_text);
        findViewById(R.id.rate_feedback_send).setOnClickListener(v -> {
            // Trimmed first, so text made only of spaces counts as empty: it shows the error and
            // nothing is sent.
            String feedback = feedbackText.getText().toString().trim();
            if (TextUtils.isEmpty(feedback)) {
                feedbackText.setError(getContext().getString(R.string.rate_feedback_empty));
                return;
            }
            Bundle data = new Bundle();
            data.putString("FeedbackContentKey", feedback);
            callback.onRateDialogResult(4, data);
        });
        findViewById(R.id.rate_feedback_cancel).setOnClickListener(v -> callback.onDialogDismissed(4));
    }
}
