/*
 * Robolectric tests drive the main screen's drawer by tapping its items, then following the intent
 * each tap starts into the next activity or chooser. A fresh MainActivity is built before every
 * test. The ringtone tests share app-wide state: setSounds writes the phone's three default
 * sounds, CommonUtils.onFirstOpen records them, and reset checks what the confirm dialog restores.
 * The notification test checks that the switch value is kept in AccountManager and shown again by
 * a second MainActivity.
 */
package com.welmevan.babyfunny.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmResetRingtone;
import com.welmevan.babyfunny.collections.dialogs.DialogPermissionConfirm;
import com.welmevan.babyfunny.collections.manager.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer of the main screen: its menu items, the email line and the notification switch.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Index 0, 1, 2 is ringtone, notification, alarm; setSounds, assertSounds and sound all rely
     * on this order, so sound(2) is the alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openMain() {
        // setup() takes the activity through create, start and resume, so the drawer views exist
        // before any test taps them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a drawer item; returns the activity it started, if any. */
    private Intent tapMenu(int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // getNextStartedActivity consumes the intent, so a later call returns the next started one
        // or null.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent chosenSend(Intent chooser) {
        // Share and email both wrap their ACTION_SEND in a chooser; the inner intent is read from
        // the chooser's EXTRA_INTENT and its action checked too.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void requestRingtoneReachesServer() throws Exception {
        Intent intent = tapMenu(R.id.menu_request);
        RequestRingtoneActivity request = Robolectric.buildActivity(RequestRingtoneActivity.class, intent).setup().get();
        // An empty request is not sent.
        request.findViewById(R.id.btn_request_send).performClick();
        // An empty request must leave the screen open and explain itself with a toast.
        assertFalse(request.isFinishing());
        assertEquals(request.getString(R.string.dlg_request_empty), ShadowToast.getTextOfLatestToast());

        // nanoTime makes the text unique per run, so StubFeedback.typeOf finds this request and
        // not one left by an earlier test.
        String text = "Rubber duck song " + System.nanoTime();
        ((EditText) request.findViewById(R.id.edit_request_ringtone)).setText(text);
        request.findViewById(R.id.btn_request_send).performClick();

        assertTrue(request.isFinishing());
        // The send completes asynchronously, so Poll keeps checking until the stub records the
        // type "RequestRingtone" for this text.
        Poll.awaitEquals("RequestRingtone", () -> StubFeedback.typeOf(text));
    }

    private static String media(int n) {
        // For example, media(10) ends in "/media/10".
        return "content://media/internal/audio/media/" + n;
    }

    private String sound(int i) {
        // String.valueOf turns a null Uri into "null", so a missing sound fails the comparison
        // instead of throwing.
        return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]));
    }

    /** Sets (or asserts) the phone's ringtone, notification and alarm sounds: media base, base + 1, base + 2. */
    private void setSounds(int base) {
        for (int i = 0; i < 3; i++) {
            // With base 10 this writes media 10, 11 and 12 to ringtone, notification and alarm.
            RingtoneManager.setActualDefaultRingtoneUri(app, TYPES[i], Uri.parse(media(base + i)));
        }
    }

    private void assertSounds(int base) {
        for (int i = 0; i < 3; i++) {
            assertEquals(media(base + i), sound(i));
        }
    }

    /** The phone's sounds at the first open (10...), kept as MainApplication does then; the app changed them since (20...). */
    private void firstOpenThenChange() {
        // The order matters: onFirstOpen must see 10 to 12 so reset has them to restore, while 20
        // to 22 stand for later changes.
        setSounds(10);
        CommonUtils.onFirstOpen(app);
        setSounds(20);
    }

    /** Drawer "reset" and the confirm dialog's answer. */
    private void reset(boolean approve) {
        Intent intent = tapMenu(R.id.menu_reset);
        // Reset opens a confirm dialog activity instead of acting at once.
        assertEquals(DialogConfirmResetRingtone.class.getName(), intent.getComponent().getClassName());
        DialogConfirmResetRingtone dialog = Robolectric.buildActivity(DialogConfirmResetRingtone.class, intent).setup().get();
        dialog.findViewById(approve ? R.id.dlg_positive : R.id.dlg_negative).performClick();
        // Runs the work the click posted, such as the restore and its toast, before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private void grantReset() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // The restore writes system settings, so the write check must already pass here.
        assertTrue(Settings.System.canWrite(app));
    }

    @Test
    public void resetRestoresFirstOpenSounds() {
        grantReset();
        firstOpenThenChange();
        reset(true);
        assertSounds(10);
        assertEquals(main.getString(R.string.reset_ringtone_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetNeedsApprovalAndPermissionsAndFallsBackToTheSetting() {
        firstOpenThenChange();
        // Not approved: nothing changes, and interstitials are off.
        reset(false);
        // Declining leaves 20 to 22 in place.
        assertSounds(20);
        // Declining must also switch interstitials off.
        assertFalse(main.getMainApp().isInterstitialActive());

        // Approved without the storage permissions: the permission dialog opens instead.
        reset(true);
        assertSounds(20);
        // Without the storage permissions the next started activity is the permission dialog, and
        // the sounds stay unchanged.
        assertEquals(DialogPermissionConfirm.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A sound with nothing stored gets the system's alias of its own setting (no change on a phone).
        grantReset();
        // Only the alarm loses its stored value: ringtone and notification still restore to 10 and
        // 11, while the alarm gets DEFAULT_ALARM_ALERT_URI.
        AccountManager.getInstance().put("defaultAlarmURI", null);
        reset(true);
        assertEquals(media(10), sound(0));
        assertEquals(media(11), sound(1));
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString(), sound(2));
    }

    /** Opens the screen that a drawer item starts, checks its title and text, then taps its back button. */
    private void assertPolicyScreen(int itemId, int titleId, String phrase) {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, tapMenu(itemId)).setup().get();
        TextView title = policy.findViewById(R.id.name_title);
        assertEquals(policy.getString(titleId), title.getText().toString());
        assertTrue(((TextView) policy.findViewById(R.id.text_info)).getText().toString().contains(phrase));

        ((ViewGroup) title.getParent()).getChildAt(0).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void policyAndFaqShowTheirText() {
        assertPolicyScreen(R.id.menu_policy, R.string.privacy_policy, "Modify system settings");
        assertPolicyScreen(R.id.menu_faq, R.string.faq, "How do I get my old ringtones back?");
    }

    @Test
    public void shareSendsStoreLink() {
        Intent send = chosenSend(tapMenu(R.id.menu_share));
        // The link is built from the package name, so it holds for any build id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    }

    @Test
    public void emailSendsToAddress() {
        main.findViewById(R.id.layout_menu_email).performClick();
        Intent send = chosenSend(shadowOf(main).getNextStartedActivity());
        // Exactly one recipient is expected.
        assertArrayEquals(new String[]{"support@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The switch, its label and its typeface show the stored value on this screen. */
    private void assertNotify(MainActivity screen, boolean on) {
        TextView label = screen.findViewById(R.id.txt_menu_show_notify);
        assertEquals(on, ((SwitchCompat) screen.findViewById(R.id.switch_show_notification)).isChecked());
        assertEquals(on, AccountManager.getInstance().isNotifyEnabled());
        assertEquals(screen.getString(on ? R.string.on : R.string.off), label.getText().toString());
        // assertSame requires the label to hold the very instance CommonUtils returns, not merely
        // an equal one.
        assertSame(on ? CommonUtils.getOnTypeface(app) : CommonUtils.getOffTypeface(app), label.getTypeface());
    }

    @Test
    public void notificationSwitchIsStored() {
        // Notifications start enabled.
        assertNotify(main, true);
        main.findViewById(R.id.switch_show_notification).performClick();
        assertNotify(main, false);

        // A second activity must read the stored false and not the default.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotify(next, false);
        next.findViewById(R.id.switch_show_notification).performClick();
        assertNotify(next, true);
    }

    @Test
    public void crashHandlerIsInstalledOnce() {
        Thread.UncaughtExceptionHandler guard = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing the handler first lets the test see that creating MainActivity installs one.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashRestartHandler);
            Robolectric.buildActivity(MainActivity.class).setup();
            // Creating a second activity must keep the same handler and not replace it.
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // The original handler is put back even when an assertion fails, so later tests are
            // unaffected.
            Thread.setDefaultUncaughtExceptionHandler(guard);
        }
    }
}
