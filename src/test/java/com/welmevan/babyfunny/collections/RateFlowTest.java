package com.welmevan.babyfunny.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welmevan.babyfunny.collections.manager.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The rate flow that BaseActivity runs on the main screen after a ringtone is set: invite, stars,
 * then the store or the feedback form.
 */
@RunWith(RobolectricTestRunner.class)
public class RateFlowTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * The main screen comes back, after DetailActivity has set a ringtone and sent what
     * maybeRateOrInvite sends when typeKey is given; returns the dialog shown 500 ms later.
     */
    private AlertDialog backToMain(String typeKey) {
        controller.pause();
        if (typeKey != null) {
            main.getApplicationContext().sendBroadcast(
                    new Intent("ShowDialogInviteReceiver").putExtra("TypeFeedbackKey", typeKey));
            ShadowLooper.idleMainLooper();
        }
        controller.resume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return shown();
    }

    private static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void tap(int id) {
        shown().findViewById(id).performClick();
    }

    /** Accepts the invite and submits this many stars. */
    private static void rate(int stars) {
        tap(R.id.rate_invite_ok);
        assertFalse(shown().findViewById(R.id.rate_stars_submit).isEnabled());
        ((RatingBar) shown().findViewById(R.id.rate_stars_bar)).setRating(stars);
        tap(R.id.rate_stars_submit);
    }

    @Test
    public void lowRatingFeedbackReachesServer() throws Exception {
        assertNotNull(backToMain("ringtone_2"));
        rate(3);
        assertEquals("You rated us 3 of 5 (Okay). What should we do better?",
                ((TextView) shown().findViewById(R.id.rate_feedback_status)).getText().toString());

        // Nothing is sent while the text is empty.
        tap(R.id.rate_feedback_send);
        assertNotNull(shown());
        String text = "More lullabies please " + System.nanoTime();
        ((EditText) shown().findViewById(R.id.rate_feedback_text)).setText(text);
        tap(R.id.rate_feedback_send);

        assertNull(shown());
        Poll.awaitEquals("ringtone_2", () -> StubFeedback.typeOf(text));
    }

    @Test
    public void goodRatingOpensStorePageAndEndsTheInvites() {
        backToMain("alarm_4");
        rate(4);
        tap(R.id.rate_store_ok);

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(AccountManager.getInstance().isFlagSet("rate_app_key"));

        // Rated: even in a new process (no invite shown yet), no more invites.
        main.getMainApp().setInviteShown(false);
        assertNull(backToMain("alarm_4"));
    }

    @Test
    public void inviteComesOnlyAfterASetAndOnce() {
        assertNull(backToMain(null));
        assertNotNull(backToMain("notification_5"));
        tap(R.id.rate_invite_later);
        assertNull(shown());
        assertFalse(AccountManager.getInstance().isFlagSet("rate_app_key"));
        assertNull(backToMain("notification_5"));
    }
}
