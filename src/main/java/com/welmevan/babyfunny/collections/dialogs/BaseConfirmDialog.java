package com.welmevan.babyfunny.collections.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welmevan.babyfunny.collections.R;

/**
 * A dialog-themed activity that asks one question and broadcasts the answer. The broadcast
 * carries "isApproved" and, when the subclass names one, "SendFrom". Back, a tap outside and any
 * other finish without an answer count as not approved.
 */
public abstract class BaseConfirmDialog extends AppCompatActivity {

    private final String action;
    private final String sendFrom;
    private final int titleId;
    private final int messageId;
    private final int positiveId;
    private final int negativeId;
    private boolean answered;

    /**
     * @param action   the broadcast action
     * @param sendFrom the "SendFrom" extra, or null to send none
     */
    protected BaseConfirmDialog(String action, String sendFrom, int titleId, int messageId,
                                int positiveId, int negativeId) {
        this.action = action;
        this.sendFrom = sendFrom;
        this.titleId = titleId;
        this.messageId = messageId;
        this.positiveId = positiveId;
        this.negativeId = negativeId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Shows the shared layout: title, message and the two answers.
     */
    protected void setupViews() {
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.dlg_title)).setText(titleId);
        ((TextView) findViewById(R.id.dlg_message)).setText(getMessageText());

        Button positive = findViewById(R.id.dlg_positive);
        positive.setText(getPositiveText());
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });

        Button negative = findViewById(R.id.dlg_negative);
        negative.setText(negativeId);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
    }

    protected CharSequence getMessageText() {
        return getString(messageId);
    }

    protected CharSequence getPositiveText() {
        return getString(positiveId);
    }

    /**
     * Lets a subclass add its own extras to the answer broadcast.
     */
    protected void putExtras(Intent intent) {
    }

    /**
     * Broadcasts the answer once, then closes the dialog.
     */
    protected void answer(boolean approved) {
        if (!answered) {
            answered = true;
            Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            if (sendFrom != null) {
                intent.putExtra("SendFrom", sendFrom);
            }
            intent.putExtra("isApproved", approved);
            putExtras(intent);
            sendBroadcast(intent);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        answer(false);
    }

    @Override
    public void finish() {
        // A tap outside the dialog, or any other close, ends here without an answer.
        answer(false);
    }
}
