/*
 * Starts the app from its splash screen. The test checks that the test application subclass is in
 * use and lets two seconds of main-looper time pass. It then expects the splash to have started
 * MainActivity and finished itself, and opens MainActivity with that same intent to check its
 * selected footer and title.
 */
package com.welmevan.babyfunny.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainOnHome() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Two seconds of looper time runs whatever the splash posted in that span, so the intent
        // it starts is recorded before it is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(R.id.footer_home, main.currentFooterId);
        assertEquals(main.getString(R.string.app_name),
                ((TextView) main.findViewById(R.id.name_title)).getText().toString());
    }
}
