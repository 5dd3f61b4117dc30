package com.welmevan.babyfunny.collections;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Launcher splash: shows the app's name for a moment, then opens MainActivity and finishes.
 */
public class StartActivity extends BaseActivity {

    private static final long SPLASH_DELAY_MS = 1500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable openMainRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(StartActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_start);
        handler.postDelayed(openMainRunnable, SPLASH_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early (back press) must not open MainActivity afterwards.
        handler.removeCallbacks(openMainRunnable);
        super.onDestroy();
    }
}
