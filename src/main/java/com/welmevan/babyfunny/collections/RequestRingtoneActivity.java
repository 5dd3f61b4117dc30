package com.welmevan.babyfunny.collections;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welmevan.babyfunny.collections.network.RingtoneRepository;

/**
 * A form for asking for a ringtone. The text is posted to the server as feedback of type
 * "RequestRingtone".
 */
public class RequestRingtoneActivity extends BaseActivity {

    private EditText requestText;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_request_ringtone);
        requestText = findViewById(R.id.edit_request_ringtone);

        findViewById(R.id.btn_request_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });

        findViewById(R.id.btn_request_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * An empty request is not sent; the screen stays open with a hint.
     */
    private void sendRequest() {
        String request = requestText.getText().toString().trim();
        if (TextUtils.isEmpty(request)) {
            Toast.makeText(getApplicationContext(), R.string.dlg_request_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        Toast.makeText(getApplicationContext(), R.string.dlg_request_thanks, Toast.LENGTH_LONG).show();
        finish();
    }

    private static class RequestTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Posted like BaseActivity's feedback: an empty platform and a type of its own.
            RingtoneRepository.postFeedback(params[0], "", "RequestRingtone");
            return null;
        }
    }
}
