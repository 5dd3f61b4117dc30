/*
 * Robolectric tests that open DetailActivity through open() or through Home's list, act as a user,
 * and then check the player, pager, media store rows, system default tones, stored account data
 * and broadcasts. Each dialog is a separate activity: answer() builds the one just started from
 * its intent, taps a button and runs a frame so its broadcast reaches the detail screen. The clock
 * moves only through idle() in 16 ms frames, and await() polls for work done on the app's worker
 * threads. setUp resets singletons and listeners that would otherwise carry state from one test
 * into the next.
 */
package com.welmevan.babyfunny.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.welmevan.babyfunny.collections.adapter.FavoriteListenerHub;
import com.welmevan.babyfunny.collections.ads.RewardedAdManager;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmDownload;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmInviteCut;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmSetting;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmWatchAds;
import com.welmevan.babyfunny.collections.dialogs.DialogContactPermissionConfirm;
import com.welmevan.babyfunny.collections.dialogs.DialogPermissionConfirm;
import com.welmevan.babyfunny.collections.dialogs.DialogRingtoneQuestion;
import com.welmevan.babyfunny.collections.dialogs.DialogSettingRingtoneSuccess;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.network.ApiClient;
import com.welmevan.babyfunny.collections.ui.EqualizerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DetailActivity's jobs, driven as the list screens open it and as a user taps it, with the real
 * dialog activities answering through their broadcasts; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * The exact toast shown when a permission is refused; permissionBranches compares it three
     * times, so a changed string breaks those checks.
     */
    private static final String REJECTED = "The permission was refused, so this action cannot be done.";
    /**
     * Both storage permissions, granted together in tests where storage must not be asked for.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller of the detail screen that open() built last, kept so a test can pause and
     * resume it later, as setAsRingtone does.
     */
    private ActivityController<DetailActivity> controller;

    @Before
    public void setUp() {
        // Frames (the equalizer's endless animation) run only as the test moves the clock
        ShadowChoreographer.setPaused(true);
        // A fresh player and rewarded ad manager: the last ones' worker thread and pending ad
        // load ended with their test
        RingtonePlayer.getInstance().release();
        // Nulled by reflection so that no manager from an earlier test is reused.
        ReflectionHelpers.setStaticField(RewardedAdManager.class, "instance", null);
        // Earlier tests' list screens, never destroyed, no longer hear the detail screen
        ReflectionHelpers.<List<?>>getStaticField(FavoriteListenerHub.class, "listeners").clear();
        // Every source plays 10 s; normal permissions are granted, as at install
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // MediaInfo(10000, 0) is a 10 s duration with no preparation delay; tests that need other
        // timings replace the provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @Test
    public void swipePlayNext() throws Exception {
        // With isPlay true, the first page starts playing without a tap.
        DetailActivity detail = open(true, online("1", "Baby Laugh"), online("2", "Giggle Time"), online("3", "Twinkle Little Star"));
        RingtonePlayer player = RingtonePlayer.getInstance();
        // A few frames let the pager lay out its first page before the page is looked up by its
        // tag.
        idle(300);
        View page = page(detail, 0);
        EqualizerView equalizer = page.findViewById(R.id.equalizer);
        await(equalizer::isAnimating);
        assertEquals(1, player.getCurrentId());
        View next = page.findViewById(R.id.layout_next_ringtone);
        View count = page.findViewById(R.id.txt_count_next);
        // After 3 s more the next-ringtone panel is still hidden; 1.5 s later it is shown, so it
        // appears between those two points of the 10 s tone.
        idle(3000);
        assertEquals(View.GONE, next.getVisibility());
        idle(1500);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("Next ringtone : Giggle Time", text(page.findViewById(R.id.txt_name_next_ringtone)));
        // Another 5.8 s brings the countdown to "3"; it then drops by one each second, and one
        // second after "1" the pager has moved on.
        idle(5800);
        assertEquals("3", text(count));
        idle(1000);
        assertEquals("2", text(count));
        idle(1000);
        assertEquals("1", text(count));
        idle(1000);
        // The auto-advance moved the pager to page 1, updated the title bar and started ringtone
        // 2.
        ViewPager pager = detail.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Giggle Time", text(detail.findViewById(R.id.name_ringtone)));
        await(((EqualizerView) page(detail, 1).findViewById(R.id.equalizer))::isAnimating);
        assertEquals(2, player.getCurrentId());
        // A tap on the page in view pauses it
        page(detail, 1).findViewById(R.id.layout_icon_playing).performClick();
        await(() -> !player.isPlaying());
        // A swipe to the last page plays it; "next" there does nothing
        pager.setCurrentItem(2);
        await(((EqualizerView) page(detail, 2).findViewById(R.id.equalizer))::isAnimating);
        assertEquals(3, player.getCurrentId());
        page(detail, 2).findViewById(R.id.icon_next).performClick();
        idle(1500);
        // Still on the last page and still playing the same tone: with no page after it, next
        // neither moves the pager nor stops playback.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, player.getCurrentId());
        assertTrue(player.isPlaying());
    }

    @Test
    public void slowLoadIsRetriedAndPlays() throws Exception {
        // The first load takes 11 s, past the player's 10 s timeout; the retry is prepared at once
        AtomicInteger loads = new AtomicInteger();
        // The provider is asked once per prepare, so loads counts the attempts: 11000 is the first
        // attempt's preparation delay and 0 that of every later one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, loads.getAndIncrement() == 0 ? 11000 : 0));
        DetailActivity detail = open(true, online("1", "Baby Laugh"));
        try {
            // Ten seconds of frames pass the player's timeout on the slow first load; the
            // equalizer then moving and exactly two prepares show that one retry succeeded.
            idle(10000);
            await(((EqualizerView) page(detail, 0).findViewById(R.id.equalizer))::isAnimating);
            assertEquals(2, loads.get());
        } finally {
            // Done in finally so that later tests use the normal base URL even when an assertion
            // here fails.
            ApiClient.init(app.getString(R.string.server_url)); // the retry switched to the backup base
        }
    }

    @Test
    public void missingDownloadPlaysFromItsUrl() throws Exception {
        // As on a device, a local file that is not there cannot be opened
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Reads the shadow's private dataSource; returning null instead of MediaInfo makes the
            // shadow fail for that source, as an absent file would on a device.
            String path = ReflectionHelpers.getField(source, "dataSource");
            return path.startsWith("file:") && !new File(Uri.parse(path).getPath()).exists() ? null : new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // Marked offline with a file path that was never written, so it can only be heard from its
        // url.
        Ringtone gone = online("3", "Twinkle Little Star").online(false).file(new File(app.getFilesDir(), "3.wav").getPath());
        DetailActivity detail = open(true, gone, online("4", "Tick Tock"));
        await(((EqualizerView) page(detail, 0).findViewById(R.id.equalizer))::isAnimating);
        // Ringtone 3 plays although its file is missing.
        assertEquals(3, RingtonePlayer.getInstance().getCurrentId());
        // The next play request is not lost
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1);
        // A swipe right after the fallback still starts ringtone 4.
        await(((EqualizerView) page(detail, 1).findViewById(R.id.equalizer))::isAnimating);
        assertEquals(4, RingtonePlayer.getInstance().getCurrentId());
    }

    @Test
    public void download() throws Exception {
        // The count before the tap, read from the server's top list; -1 if ringtone 5 is not
        // listed there.
        int reported = serverCount("5");
        List<String> heard = listen();
        DetailActivity detail = open(false, online("5", "Duck Quack"));
        detail.findViewById(R.id.icon_set_download).performClick();
        // No rewarded ad loads, so the gate lets the download go ahead; storage is asked for
        answer(DialogConfirmDownload.class, R.id.dlg_positive);
        // 111 is the request code the screen uses for storage; setAsRingtone sees it as well.
        assertEquals(111, shadowOf(detail).getLastRequestedPermission().requestCode);
        permissions(detail, true);
        // The delete icon replacing the download icon marks the download as finished on the worker
        // thread.
        await(() -> detail.findViewById(R.id.icon_delete).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.icon_set_download).getVisibility());
        // Saved under files/ringtones with an .mp3 name, apart from the .wav files the tests write
        // themselves.
        File file = new File(app.getFilesDir(), "ringtones/5.mp3");
        assertTrue(file.length() > 44);
        ContentValues row = row(detail, "5.mp3");
        // IS_PENDING 0: the row was published once the write was done.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(file.length(), new File(row.getAsString("_data")).length());
        // The four flags joined: a plain download marks the row as none of ringtone, notification,
        // alarm or music.
        assertEquals("0000", row.getAsString("is_ringtone") + row.getAsString("is_notification") + row.getAsString("is_alarm") + row.getAsString("is_music"));
        // The download cache holds each ringtone as JSON; its only entry must point at the saved
        // file and be offline.
        Ringtone stored = new Gson().fromJson(AccountManager.getInstance().getStringSet("cached_data_down").iterator().next(), Ringtone.class);
        assertEquals(file.getPath(), stored.getFile());
        assertFalse(stored.isOnline());
        // Exactly one UpdateDownload event, for id 5, reached the lists.
        assertEquals(Arrays.asList("UpdateDownload:5"), heard);
        // The download is reported to the server off the main thread, so the count is polled up to
        // await's limit.
        await(() -> serverCount("5") == reported + 1);
    }

    @Test
    public void setAsRingtone() throws Exception {
        // Write-settings access is denied at first, so the flow must ask for it.
        canWrite(false);
        DetailActivity detail = open(false, downloaded("3", "Twinkle Little Star"));
        // The setting button only unfolds the row of targets; nothing is asked yet.
        detail.findViewById(R.id.icon_setting).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_setting_default).getVisibility());
        detail.findViewById(R.id.icon_setting_call).performClick();
        answer(DialogConfirmSetting.class, R.id.dlg_positive);
        // Write-settings access and storage are missing: explained, then asked for
        answer(DialogPermissionConfirm.class, R.id.dlg_positive);
        assertEquals(111, shadowOf(detail).getLastRequestedPermission().requestCode);
        // One confirmation starts both requests: storage through the runtime request and
        // write-settings through the system settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        permissions(detail, true);
        canWrite(true);
        controller.pause().resume();   // back from the system screen
        // The tone is set only once the screen resumes with both granted, and the default ringtone
        // then points at the media store row of 3.wav.
        assertEquals(uri(row(detail, "3.wav")), RingtoneManager.getActualDefaultRingtoneUri(detail, RingtoneManager.TYPE_RINGTONE));
        Activity success = answer(DialogSettingRingtoneSuccess.class, R.id.dlg_positive);
        // The dialog's message is the ringtone variant; setAsContactRingtone gets the contact one.
        assertEquals("Your ringtone was set successfully.", text(success.findViewById(R.id.dlg_message)));
        // "Try it" shows the fake call; closing it goes on to the rate invite
        assertEquals(View.VISIBLE, detail.findViewById(R.id.container_fake_call).getVisibility());
        detail.findViewById(R.id.icon_decline_call).performClick();
        // Declining the fake call also closes the detail screen.
        assertTrue(detail.isFinishing());
        // The invite names the kind of setting and the id, e.g. ringtone_3; mediaStoreValuesByType
        // expects notification_9.
        assertEquals("ringtone_3", sent("ShowDialogInviteReceiver").getStringExtra("TypeFeedbackKey"));
    }

    @Test
    public void setAsContactRingtone() throws Exception {
        // Storage is granted up front, so only the contacts permission is asked for.
        shadowOf(app).grantPermissions(STORAGE);
        DetailActivity detail = open(false, downloaded("4", "Sleepy Bear"));
        detail.findViewById(R.id.icon_setting_contact).performClick();
        answer(DialogConfirmSetting.class, R.id.dlg_positive);
        answer(DialogContactPermissionConfirm.class, R.id.dlg_positive);
        // 102 is the contacts request code, the one checkPermissions is given at the end of
        // permissionBranches.
        assertEquals(102, shadowOf(detail).getLastRequestedPermission().requestCode);
        permissions(detail, true);
        // Once contacts are granted, the screen opens the system contact picker.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // Answers the picker with contact 7, as the system would.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(detail.getContentResolver()).getUpdateStatements();
        // The contact update is the last update statement made.
        ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
        assertEquals(contact, update.getUri());
        assertEquals(uri(row(detail, "4.wav")).toString(), update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        // The negative button this time: the message is read from the dialog whichever button
        // closes it.
        Activity success = answer(DialogSettingRingtoneSuccess.class, R.id.dlg_negative);
        assertEquals("The contact's ringtone was set successfully.", text(success.findViewById(R.id.dlg_message)));
    }

    @Test
    public void favourite() throws Exception {
        // Home stays resumed here, so its list follows each change at once
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        // Home is set up and kept resumed inside detailFromHome, which returns the intent its
        // detail button started.
        Intent intent = detailFromHome(main);
        ListView list = main.get().findViewById(R.id.list_ringtone);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.icon_favorite).performClick();
        assertEquals(R.drawable.icon_favorited_active_detail, image(detail.findViewById(R.id.icon_favorite)));
        // The one stored favourite is the ringtone the intent carried, compared by id.
        assertEquals(new Gson().fromJson(intent.getStringExtra("KeyRingtone"), Ringtone.class).getId(), new Gson().fromJson(AccountManager.getInstance().getStringSet("favorite_ringtones").iterator().next(), Ringtone.class).getId());
        // Home's first row learns of the change through the listener hub; await gives the list
        // time to rebind.
        await(() -> image(list.getChildAt(0).findViewById(R.id.img_favorite)) == R.drawable.img_favorited_status);
        detail.findViewById(R.id.icon_favorite).performClick();
        assertEquals(R.drawable.icon_favorite_detail, image(detail.findViewById(R.id.icon_favorite)));
        // A second tap removes it and leaves the favourites set empty.
        assertTrue(AccountManager.getInstance().getStringSet("favorite_ringtones").isEmpty());
        await(() -> image(list.getChildAt(0).findViewById(R.id.img_favorite)) == R.drawable.img_favorite_status);
    }

    @Test
    public void favouriteThenDiscPauses() throws Exception {
        // Home is paused and stopped behind the detail screen, as on a device
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        Intent intent = detailFromHome(main);
        ListView list = main.get().findViewById(R.id.list_ringtone);
        // What Home's pause posted runs before the detail screen starts, as on a device
        main.pause().stop();
        // One frame runs what Home posted on pausing before the detail screen is built.
        idle(16);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        RingtonePlayer player = RingtonePlayer.getInstance();
        // More than 1 s into the tone, so the pause below has a position to keep.
        await(() -> player.isPlaying() && player.getCurrentPosition() > 1000);
        detail.findViewById(R.id.icon_favorite).performClick();
        // The frames let the favourite change settle before the disc is tapped.
        idle(300);
        page(detail, 0).findViewById(R.id.layout_icon_playing).performClick();
        await(() -> !player.isPlaying());
        // The player reports no position while paused: its MediaPlayer is asked
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        // Read once the pause is in effect; this position is the one that must hold.
        int position = media.getCurrentPosition();
        assertTrue(position > 1000);
        // One more second of clock leaves the position unchanged, so the tone is paused rather
        // than still running.
        idle(1000);
        assertEquals(position, media.getCurrentPosition());
        // Back on Home, the list shows the new favourite
        detail.finish();
        // Home restarts once the detail screen is gone, and its list picks up the favourite made
        // while it was stopped.
        main.restart().resume();
        await(() -> image(list.getChildAt(0).findViewById(R.id.img_favorite)) == R.drawable.img_favorited_status);
    }

    @Test
    public void deleteDownload() throws Exception {
        Ringtone ringtone = downloaded("6", "Bunny Hop");
        // Seeds the download cache with this ringtone, so the deletion has an entry to remove.
        AccountManager.getInstance().putStringSet("cached_data_down", Collections.singleton(ringtone.toString()));
        shadowOf(app).grantPermissions(STORAGE);
        List<String> heard = listen();
        DetailActivity detail = open(false, ringtone);
        detail.findViewById(R.id.icon_delete).performClick();
        // This confirmation is a platform AlertDialog, not a dialog activity, so it is clicked
        // through ShadowAlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(16);
        assertFalse(new File(ringtone.getFile()).exists());
        assertTrue(AccountManager.getInstance().getStringSet("cached_data_down").isEmpty());
        assertEquals(Arrays.asList("UpdateDownload:6"), heard);
        // Deleting also closes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void questionWhenAdIsDue() throws Exception {
        // Ten is at least the default ad_count of 7 and a multiple of 5, so the sum question comes
        // before the confirmation (see actionCountRule).
        AccountManager.getInstance().put("action_count", 10);
        shadowOf(app).grantPermissions(STORAGE);
        DetailActivity detail = open(false, downloaded("2", "Giggle Time"));
        detail.findViewById(R.id.icon_setting_alarm).performClick();
        // The question was started in place of the confirmation; it is built from that intent to
        // be answered.
        Activity question = Robolectric.buildActivity(DialogRingtoneQuestion.class, started(DialogRingtoneQuestion.class)).setup().get();
        // A right sum leads on to the usual setting confirmation.
        clickAnswer(question, true);
        answer(DialogConfirmSetting.class, R.id.dlg_positive);
        assertEquals(uri(row(detail, "2.wav")), RingtoneManager.getActualDefaultRingtoneUri(detail, RingtoneManager.TYPE_ALARM));
        // The alarm is set and the success dialog follows, as it would without the question.
        started(DialogSettingRingtoneSuccess.class);
    }

    @Test
    public void inviteCut() throws Exception {
        DetailActivity detail = open(false, downloaded("8", "Bubble Pop"));
        // The cutter app is not installed yet, so the button offers to install it.
        assertEquals("Install Ringtone Cutter", text(detail.findViewById(R.id.btn_invite_cut)));
        detail.findViewById(R.id.btn_invite_cut).performClick();
        Activity dialog = answer(DialogConfirmInviteCut.class, R.id.dlg_positive);
        // The confirmation's positive button says Install in this case.
        assertEquals("Install", text(dialog.findViewById(R.id.dlg_positive)));
        // The install goes to a store details link whose package id is followed by more query
        // parameters.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://details?id=com.techpro.cutringtone&"));
        // Installed, it is opened with the ringtone
        ComponentName cut = new ComponentName("com.techpro.cutringtone", "com.techpro.cutringtone.Main");
        // Registers a launcher activity for that package, so the screen opened again finds the app
        // installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cut);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cut, launcher);
        detail = open(false, downloaded("8", "Bubble Pop"));
        // The same button now offers to open the app.
        assertEquals("Open Ringtone Cutter", text(detail.findViewById(R.id.btn_invite_cut)));
        detail.findViewById(R.id.btn_invite_cut).performClick();
        answer(DialogConfirmInviteCut.class, R.id.dlg_positive);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(cut, open.getComponent());
        // The cutter gets an extra whose text includes the ringtone's name.
        assertTrue(open.getStringExtra("open_cutringtone_other").contains("Bubble Pop"));
    }

    @Test
    public void rewardGate() throws Exception {
        // An online ringtone, so its button downloads rather than sets.
        DetailActivity detail = open(false, online("10", "Rain Drops"));
        // Once a rewarded ad is loaded, a download waits for it; that ad can't be shown after all,
        // so the download goes ahead (storage is asked for first)
        detail.onRewardedAdLoaded();
        detail.findViewById(R.id.icon_set_download).performClick();
        // Agreeing to watch the ad leads, with no ad to show, straight to the download
        // confirmation.
        answer(DialogConfirmWatchAds.class, R.id.dlg_positive);
        started(DialogConfirmDownload.class);
        // A reward unlocks this ringtone for good
        detail.onUserEarnedReward(null);
        // The icon changes to show the ringtone as unlocked.
        assertEquals(R.drawable.img_button_download_viewed_reward, image(detail.findViewById(R.id.icon_set_download)));
        // With the reward earned, the tap skips the watch-ads dialog.
        detail.findViewById(R.id.icon_set_download).performClick();
        started(DialogConfirmDownload.class);
        // "reward_count" -1 unlocks every ringtone
        AccountManager.getInstance().put("reward_count", -1);
        // A different ringtone with an ad loaded also goes straight to the confirmation.
        detail = open(false, online("11", "Wind Chime"));
        detail.onRewardedAdLoaded();
        detail.findViewById(R.id.icon_set_download).performClick();
        started(DialogConfirmDownload.class);
    }

    @Test
    public void actionCountRule() throws Exception {
        // The question comes once the count reaches "ad_count" (7 unless stored) on a multiple of 5
        assertNull(questionAt(5));
        assertNull(questionAt(12));
        // Fifteen meets both conditions, so the question activity is started.
        assertNotNull(questionAt(15));
        // ... and the count moves on, so the next opening asks nothing
        assertNull(questionAt(-1));
        // With ad_count 3, a count of 5 now qualifies.
        AccountManager.getInstance().put("ad_count", 3);
        Intent asked = questionAt(5);
        // A wrong answer sets nothing
        Activity question = Robolectric.buildActivity(DialogRingtoneQuestion.class, asked).setup().get();
        clickAnswer(question, false);
        assertEquals("That answer is not correct. Please try again.", ShadowToast.getTextOfLatestToast());
        // Nothing was started after the wrong answer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mediaStoreValuesByType() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // The arrays are parallel: index i pairs a setting icon with its RingtoneManager type, its
        // media store flag column and its preview container.
        int[] icons = {R.id.icon_setting_call, R.id.icon_setting_notify, R.id.icon_setting_alarm};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] columns = {"is_ringtone", "is_notification", "is_alarm"};
        int[] previews = {R.id.container_fake_call, R.id.container_fake_sms, R.id.container_fake_alarm};
        for (int i = 0; i < 3; i++) {
            // Each round reopens ringtone 9, and row() reads the newest 9.wav row.
            DetailActivity detail = open(false, downloaded("9", "Tick Tock"));
            detail.findViewById(icons[i]).performClick();
            answer(DialogConfirmSetting.class, R.id.dlg_positive);
            ContentValues row = row(detail, "9.wav");
            for (int c = 0; c < 3; c++) {
                // Only the chosen type's flag is 1; e.g. for i = 1, is_notification is 1 and the
                // other two are 0.
                assertEquals(c == i ? 1 : 0, (int) row.getAsInteger(columns[c]));
            }
            assertEquals(0, (int) row.getAsInteger("is_music"));
            // The system default for that type points at this round's row.
            assertEquals(uri(row), RingtoneManager.getActualDefaultRingtoneUri(detail, types[i]));
            answer(DialogSettingRingtoneSuccess.class, R.id.dlg_positive);
            assertEquals(View.VISIBLE, detail.findViewById(previews[i]).getVisibility());
            // Closing the preview: the rate invite, or once rated, the interstitial step
            if (i == 2) AccountManager.getInstance().saveFlag("rate_app_key", true);
            // Back closes the preview and goes on to the invite, or to the interstitial step,
            // which also closes the screen.
            detail.onBackPressed();
            // One frame runs what the back press posted.
            idle(16);
            assertTrue(detail.isFinishing());
        }
        // The last close request came through the application.
        assertEquals("MainApplication", sent("CloseDetailActivity").getStringExtra("SendFrom"));
        // The last invite is the notification round's (i = 1), so the rated alarm round sent none.
        assertEquals("notification_9", sent("ShowDialogInviteReceiver").getStringExtra("TypeFeedbackKey"));
    }

    @Test
    public void permissionBranches() throws Exception {
        canWrite(false);
        // Write-settings denied and an online ringtone, so each action below needs a permission.
        DetailActivity detail = open(false, online("12", "Cuckoo"));
        // Download: storage refused in the dialog, or by the system
        detail.findViewById(R.id.icon_set_download).performClick();
        // Refusing in the app's own dialog shows the storage toast without a system request.
        answer(DialogConfirmDownload.class, R.id.dlg_negative);
        assertEquals("Storage permission is needed to download this ringtone.", ShadowToast.getTextOfLatestToast());
        // Reset so the next check sees only the toast that the system refusal causes.
        ShadowToast.reset();
        detail.findViewById(R.id.icon_set_download).performClick();
        answer(DialogConfirmDownload.class, R.id.dlg_positive);
        // A refusal by the system gives the same toast.
        permissions(detail, false);
        assertEquals("Storage permission is needed to download this ringtone.", ShadowToast.getTextOfLatestToast());
        // Setting: write-settings access refused in the dialog
        detail.findViewById(R.id.icon_setting_call).performClick();
        answer(DialogConfirmSetting.class, R.id.dlg_positive);
        // Refusing the write-settings explanation stops the setting with the REJECTED toast.
        answer(DialogPermissionConfirm.class, R.id.dlg_negative);
        assertEquals(REJECTED, ShadowToast.getTextOfLatestToast());
        // Contact: contacts refused in the dialog, or by the system
        detail.findViewById(R.id.icon_setting_contact).performClick();
        answer(DialogConfirmSetting.class, R.id.dlg_positive);
        // Reset just before the refusal, so the toast checked below can only come from it.
        ShadowToast.reset();
        answer(DialogContactPermissionConfirm.class, R.id.dlg_negative);
        assertEquals(REJECTED, ShadowToast.getTextOfLatestToast());
        // Write-settings is now allowed, so the contact path reaches the contacts permission
        // itself.
        canWrite(true);
        detail.findViewById(R.id.icon_setting_contact).performClick();
        answer(DialogConfirmSetting.class, R.id.dlg_positive);
        answer(DialogContactPermissionConfirm.class, R.id.dlg_positive);
        ShadowToast.reset();
        // The system refuses the contacts request this time.
        permissions(detail, false);
        assertEquals(REJECTED, ShadowToast.getTextOfLatestToast());
        // The last activity started is the platform's permission request, started by
        // requestPermissions.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // A contact request pending, the check does not let its caller go on
        assertFalse(detail.checkPermissions(102));
    }

    /**
     * An online ringtone whose audio path is audio/<id>.wav, e.g. audio/2.wav for "2".
     */
    private static Ringtone online(String id, String name) {
        return Ringtone.newRingtone(id, name, "audio/" + id + ".wav");
    }

    /** Opens a ringtone with the action count at count (-1: as it is), taps "set": the question asked, or null. */
    private Intent questionAt(int count) throws Exception {
        // A count of -1 leaves action_count alone, so the value the previous call moved on is the
        // one tested.
        if (count >= 0) AccountManager.getInstance().put("action_count", count);
        // Each call opens ringtone 7 and taps set-as-ringtone.
        open(false, downloaded("7", "Frog Croak")).findViewById(R.id.icon_setting_call).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Null when another activity was started instead, such as the setting confirmation.
        return started.getComponent().getClassName().equals(DialogRingtoneQuestion.class.getName()) ? started : null;
    }

    /** A ringtone already downloaded into app storage. */
    private Ringtone downloaded(String id, String name) throws Exception {
        File file = new File(app.getFilesDir(), id + ".wav");
        // Writes 64 bytes so the file exists on disk; the shadow player supplies the media info,
        // so no audio is read from it.
        Files.write(file.toPath(), new byte[64]);
        // Offline with a file path: the form the screen treats as already downloaded.
        return online(id, name).online(false).file(file.getPath());
    }

    /** The system's answer to the activity's last permission request: all granted, or all refused. */
    private void permissions(Activity activity, boolean granted) {
        // Answers the last request only, so each call must follow the request it answers.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The array starts as zeros, which is PERMISSION_GRANTED, so a grant needs no fill.
        int[] results = new int[request.requestedPermissions.length];
        // On a grant the permissions are also granted in the app, so later permission checks agree
        // with the result delivered.
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Delivers the result as the platform's permission activity returns it: through the
        // activity's hidden dispatch method, with the names and results as extras.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(Intent.class, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)));
    }

    private void canWrite(boolean allowed) {
        // Write-settings access is an app-op for this uid and package; MODE_ERRORED makes it count
        // as refused and MODE_ALLOWED as granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the detail screen on the first ringtone, as the lists do. */
    private DetailActivity open(boolean play, Ringtone... ringtones) {
        // The pager's list is a static field the screen reads; the first ringtone also travels as
        // JSON in the intent, at position 0.
        DetailActivity.ringtoneList = new ArrayList<>(Arrays.asList(ringtones));
        Intent intent = new Intent(app, DetailActivity.class)
                .putExtra("KeyPositionRingtone", 0)
                .putExtra("KeyRingtone", new Gson().toJson(ringtones[0]))
                .putExtra("isPlay", play);
        // Stored in controller so that a test can drive the screen's lifecycle later.
        controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        // One frame lets what setup posted run before the test acts.
        idle(16);
        return controller.get();
    }

    /**
     * Opens Home once the start-up sync has filled its list and, as a user does, plays the first
     * row and taps its detail button: the intent that starts the detail screen.
     */
    private static Intent detailFromHome(ActivityController<MainActivity> main) throws Exception {
        Poll.synced();
        ListView list = main.setup().get().findViewById(R.id.list_ringtone);
        // The rows fill in asynchronously after setup, so await polls until the first one is
        // there.
        await(() -> list.getChildCount() > 0);
        await(() -> {
            // A list loaded after the tap resets the player's selection: the row is tapped again.
            // The detail button is tapped once the row's tone has started, as a user hears it.
            if (RingtonePlayer.getInstance().getCurrentId() == -1) list.getChildAt(0).performClick();
            return list.getChildAt(0).findViewById(R.id.btn_click_detail).getVisibility() == View.VISIBLE
                    && RingtonePlayer.getInstance().getCurrentPosition() > 0;
        });
        // Tapped only once the loop above has seen the button shown and the tone started.
        list.getChildAt(0).findViewById(R.id.btn_click_detail).performClick();
        // The intent Home started for the detail screen, carrying the tapped row's ringtone.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** The activity started last, which must be of this class. */
    private Intent started(Class<? extends Activity> type) {
        Intent started = shadowOf(app).getNextStartedActivity();
        // A null intent throws here too, so nothing started also fails the test.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Starts the dialog the activity started, taps its answer and lets its broadcast arrive. */
    private Activity answer(Class<? extends Activity> dialog, int button) {
        // Built from the intent the detail screen used, so the dialog reads the same extras.
        Activity shown = Robolectric.buildActivity(dialog, started(dialog)).setup().get();
        shown.findViewById(button).performClick();
        // One frame delivers the dialog's broadcast to the detail screen.
        idle(16);
        return shown;
    }

    /** Taps the right, or a wrong, sum. */
    private static void clickAnswer(Activity question, boolean right) {
        // The question holds a sum such as "3 + 4"; the right answer is the total, "7", and any
        // other button is wrong.
        Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(text(question.findViewById(R.id.dlg_question_text)));
        assertTrue(sum.find());
        String value = String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)));
        for (int id : new int[]{R.id.dlg_answer_1, R.id.dlg_answer_2, R.id.dlg_answer_3}) {
            // Taps the first button whose text matches (right) or differs (wrong); if none
            // qualifies, nothing is tapped.
            if (text(question.findViewById(id)).equals(value) == right) {
                question.findViewById(id).performClick();
                idle(16);
                return;
            }
        }
    }

    /** What the lists hear from the detail screen, as "event:id". */
    private static List<String> listen() {
        List<String> heard = new ArrayList<>();
        // The listener stays in the hub until setUp clears the listeners before the next test.
        FavoriteListenerHub.addListener(event -> heard.add(event.getName() + ":" + event.getData().getId()));
        return heard;
    }

    /** The media store row of a saved file. */
    private static ContentValues row(Activity activity, String name) {
        // Matches rows whose TITLE equals the file name, e.g. "5.mp3".
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.TITLE + "=?", new String[]{name}, null)) {
            // With several rows of the same title, the last, newest one is read; no row at all
            // fails the test.
            assertTrue(cursor.moveToLast());
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }

    private static Uri uri(ContentValues row) {
        // Appends the row's _ID to the audio content URI, the form compared with the system
        // defaults.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getAsLong(MediaStore.MediaColumns._ID));
    }

    /** The last broadcast sent with this action. */
    private Intent sent(String action) {
        Intent found = null;
        // Goes through every broadcast in order and keeps the last match; null if there is none.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /** The download count the stub server holds for a ringtone. */
    private int serverCount(String id) throws Exception {
        // Reads the top list directly over HTTP from the configured server url plus
        // api/ringtones/top, without the app's client.
        URL top = new URL(app.getString(R.string.server_url) + "api/ringtones/top");
        try (Reader in = new InputStreamReader(top.openStream())) {
            for (JsonElement ringtone : JsonParser.parseReader(in).getAsJsonArray()) {
                if (ringtone.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return ringtone.getAsJsonObject().get("count").getAsInt();
                }
            }
        }
        // -1 when the id is not in the top list.
        return -1;
    }

    private static View page(Activity detail, int position) {
        // Pages are tagged with their position, so a page is found only while the pager keeps it.
        return ((ViewPager) detail.findViewById(R.id.viewpager)).findViewWithTag(position);
    }

    private static int image(View view) {
        // The resource id the drawable was created from, so icons are compared by resource.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Moves the clock frame by frame: a pending layout holds the main looper's other messages back. */
    private static void idle(long ms) {
        // 16 ms steps stand for one frame each; e.g. idle(300) runs 19 steps, 304 ms.
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private interface Check {
        /**
         * May throw, so checks can read files or the network.
         */
        boolean ok() throws Exception;
    }

    /** Waits up to 10 s for the app's worker threads, idling the main looper meanwhile. */
    private static void await(Check done) throws Exception {
        // Up to 500 rounds of 16 ms clock and 20 ms of real sleep, about 10 s in all; the sleep
        // gives the worker threads real time to run.
        for (int i = 0; i < 500 && !done.ok(); i++) {
            idle(16);
            Thread.sleep(20);
        }
        // Checked once more, so a timeout fails as an assertion.
        assertTrue(done.ok());
    }
}
