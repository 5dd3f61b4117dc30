/*
 * Shows a pager of ringtones and lets the user set the shown one as a call, notification, alarm or
 * contact ringtone, or download, favorite or delete it. A setting tap stores the type in
 * pendingSetType and opens confirm dialog activities, whose answers come back as broadcasts to the
 * inner receivers. When permissions allow, startSetRingtone calls setRingtone, which saves local
 * files to the media store directly and online ones through SetRingtoneTask; applyRingtone then
 * applies the resulting uri. A success dialog may lead to a fake call, alarm or SMS preview, and
 * then to a rate/invite broadcast or an interstitial. Static fields keep state across these round
 * trips.
 */
package com.welmevan.babyfunny.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.gson.Gson;
import com.welmevan.babyfunny.collections.ads.InterstitialAdManager;
import com.welmevan.babyfunny.collections.ads.RewardedAdListener;
import com.welmevan.babyfunny.collections.ads.RewardedAdManager;
import com.welmevan.babyfunny.collections.adapter.FavoriteListenerHub;
import com.welmevan.babyfunny.collections.adapter.RingtoneAdapter;
import com.welmevan.babyfunny.collections.adapter.RingtonePagerAdapter;
import com.welmevan.babyfunny.collections.analytics.Analytics;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.common.NetworkChecker;
import com.welmevan.babyfunny.collections.common.RingtoneList;
import com.welmevan.babyfunny.collections.common.ViewPagerCustomDuration;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmDownload;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmInviteCut;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmSetting;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmWatchAds;
import com.welmevan.babyfunny.collections.dialogs.DialogContactPermissionConfirm;
import com.welmevan.babyfunny.collections.dialogs.DialogPermissionConfirm;
import com.welmevan.babyfunny.collections.dialogs.DialogRingtoneQuestion;
import com.welmevan.babyfunny.collections.dialogs.DialogSettingRingtoneSuccess;
import com.welmevan.babyfunny.collections.enums.RingtoneType;
import com.welmevan.babyfunny.collections.event.Event;
import com.welmevan.babyfunny.collections.event.EventListener;
import com.welmevan.babyfunny.collections.event.PermissionDeniedListener;
import com.welmevan.babyfunny.collections.manager.MntManager;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.model.RingtoneToCut;
import com.welmevan.babyfunny.collections.network.ApiClient;
import com.welmevan.babyfunny.collections.network.RingtoneRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Banner-ad screen that is its own click listener for the fake-call, setting and delete views, and
 * its own RewardedAdListener, so reward callbacks change the download flow directly.
 */
public class DetailActivity extends BannerAdActivity implements View.OnClickListener, RewardedAdListener {

    /**
     * Static, so the chosen type survives the round trips through the confirm, question and
     * permission dialogs. It is cleared after a set is started in startSetRingtone or
     * handleContactPicked.
     */
    private static RingtoneType pendingSetType;
    /**
     * Numeric ids already sent by reportDownload. The list is static, so a second report of the
     * same id is skipped for every later instance in the process. addIfAbsent checks and adds in
     * one step.
     */
    private static CopyOnWriteArrayList<Integer> requestedIds = new CopyOnWriteArrayList<>();
    /**
     * Contact chosen in the picker. pickContact resets it to null, handleContactPicked fills it,
     * and applyRingtone writes the custom ringtone to this contact row only for CONTACT_RINGTONE.
     */
    private static Uri contactUri = null;
    /**
     * Type of the last successful apply. showTryNewRingtone uses it to pick the fake screen, and
     * maybeRateOrInvite uses it as the prefix of the feedback key.
     */
    private static RingtoneType currentSetType = RingtoneType.RINGTONE;

    /**
     * Only read in this class: getPlayableRingtones copies it without native-ad entries, so the
     * pager works on that copy and not on this list.
     */
    public static List<Ringtone> ringtoneList = new ArrayList<>();
    /**
     * Pager index of the current ringtone. setupContent and selectPage recompute it from the
     * adapter, the delayed autoplay reads it, and NextPlayReceiver increments it.
     */
    public static int currentPosition = 0;
    private NextPlayReceiver nextPlayReceiver;
    private WatchAdsReceiver watchAdsReceiver;
    private SetRingtoneTask setRingtoneTask;
    private PlaceholderTask placeholderTask;
    private RingtonePagerAdapter pagerAdapter;
    private ViewPagerCustomDuration ringtonePager;
    private ImageView settingIcon;
    private ImageView downloadIcon;
    private Ringtone currentRingtone;
    private RingtonePlayer ringtonePlayer;
    /**
     * Created lazily in playPreview from ringtoneUri, so it stays null until a set has produced a
     * uri.
     */
    private android.media.Ringtone previewRingtone;
    /**
     * Cleared on every setting tap and set by a successful apply. When true, finish() broadcasts
     * an AskSatisfyRingtone action.
     */
    private boolean ringtoneChanged;
    /**
     * While true, back closes the fake call, alarm or SMS screen instead of leaving the activity.
     */
    private boolean fakeCallShown;
    /**
     * Set by maybeShowAd. When true, a setting tap goes through the question dialog before
     * requestSetRingtone.
     */
    private boolean adDue;
    /**
     * True from showRingtoneQuestion until a setting is confirmed; while true, onResume does not
     * resume a pending set.
     */
    private boolean questionShown;
    /**
     * When true and the close broadcast from MainApplication arrives, ShowDownloaded is broadcast
     * before the activity finishes.
     */
    private boolean finishWithDownloadList;
    private View settingPanel;
    private View fakeShowContainer;
    private View fakeCallContainer;
    private View fakeAlarmContainer;
    private View fakeSmsContainer;
    private TextView setOnlineText;
    private TextView nameText;
    private CloseReceiver closeReceiver;
    private DetailActivity.UnlockItemReceiver unlockReceiver;
    private DetailActivity.SettingConfirmReceiver settingConfirmReceiver;
    private DetailActivity.DownloadConfirmReceiver downloadConfirmReceiver;
    /**
     * Maps both the icon and the label of each action to its type. bindSettingViews stores the
     * type as the view's tag, so the single iconClickListener serves all twelve views.
     */
    private final SparseArray<RingtoneType> iconTypeMap = new SparseArray<RingtoneType>() {
        {
            put(R.id.icon_setting_call, RingtoneType.RINGTONE);
            put(R.id.text_setting_call, RingtoneType.RINGTONE);
            put(R.id.icon_setting_notify, RingtoneType.NOTIFICATION);
            put(R.id.text_setting_notify, RingtoneType.NOTIFICATION);
            put(R.id.icon_setting_alarm, RingtoneType.ALARM);
            put(R.id.text_setting_alarm, RingtoneType.ALARM);
            put(R.id.icon_setting_contact, RingtoneType.CONTACT_RINGTONE);
            put(R.id.text_setting_contact, RingtoneType.CONTACT_RINGTONE);
            put(R.id.icon_set_download, RingtoneType.DOWNLOAD);
            put(R.id.text_set_download, RingtoneType.DOWNLOAD);
            put(R.id.icon_favorite, RingtoneType.FAVORITE);
            put(R.id.text_favorite, RingtoneType.FAVORITE);
        }
    };
    /**
     * Overwritten in setupContent by the stored "ad_count" value; 7 is used only when nothing
     * is stored.
     */
    private int adCount = 7;
    /**
     * Media store uri from the most recent save. SetRingtoneTask writes it on a background thread
     * and reads it back in onPostExecute; playPreview builds the preview from it.
     */
    private Uri ringtoneUri = null;
    /**
     * Set once by showInterstitial. It blocks further interstitial requests and lets the close
     * broadcast from MainApplication finish the activity.
     */
    private boolean interstitialRequested = false;
    /**
     * Reset to true before each background save, then set from whether saveToMediaStore returned a
     * uri.
     */
    private boolean ringtoneSetOk = true;
    /**
     * Mirrors the setting panel state. It is set to false as soon as the hide animation starts,
     * not when it ends.
     */
    private boolean settingPanelOpen = false;
    /**
     * True after a setting is confirmed. onResume uses it to continue the set once write-settings
     * access is granted; startSetRingtone and any rejection clear it.
     */
    private boolean awaitingPermission = false;
    /**
     * Stops the contact picker from opening twice when both onResume and the permission result try
     * to continue the contact flow.
     */
    private boolean pickingContact = false;


    /**
     * Set by onUserEarnedReward; the next onResume starts the download and clears it.
     */
    private boolean rewardEarned = false;
    /**
     * True after a rewarded ad fails to load. isRewardUnlocked then counts the download as
     * unlocked, so a missing ad does not block it.
     */
    private boolean rewardNotReady = false;
    /**
     * Shared handler for every setting view. It reads the type from the view tag and routes the
     * tap to favorite, the question dialog or requestSetRingtone.
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag comes from bindSettingView; a view without a tag falls back to RINGTONE.
            RingtoneType type = (RingtoneType) v.getTag();
            if (type == null) {
                type = RingtoneType.RINGTONE;
            }
            if (currentRingtone == null) {
                Analytics.getInstance().logEvent("SetRingtoneError", 1);
                return;
            }
            // Favorite is toggled at once, with no network check and no pause of playback.
            if (type == RingtoneType.FAVORITE) {
                toggleFavorite();
                return;
            }
            // An online ringtone must still be downloaded, so without a connection the set is
            // refused with a toast.
            if (currentRingtone.isOnline() && !NetworkChecker.isConnected(getApplicationContext())) {
                toastMessage(R.string.msg_toast_connect_network);
                return;
            }
            if (RingtonePlayer.getInstance().isPlaying()) {
                RingtonePlayer.getInstance().pause();
            }
            if (type != RingtoneType.FAVORITE) {
                pagerAdapter.pausePlaying();
            }

            ringtoneChanged = false;
            // Stored statically so that the dialog and permission steps that follow can still read
            // the type.
            DetailActivity.pendingSetType = type;
            // Example: with adDue true, a tap on the alarm icon stores ALARM and opens the
            // question dialog; the answer returns through UnlockItemReceiver, which then calls
            // requestSetRingtone(ALARM).
            if (adDue) {
                showRingtoneQuestion();
            } else {
                requestSetRingtone(type);
            }
        }
    };
    /**
     * Passed to CommonUtils.deleteRingtoneFile and shows the delete_msg toast when the deletion is
     * refused.
     */
    private PermissionDeniedListener permissionDeniedListener = new PermissionDeniedListener() {
        @Override
        public void onDenied() {
            toastMessage(R.string.delete_msg);
        }
    };

    /**
     * Example: "42" gives 42, while "abc" or null throw inside valueOf and give 0. reportDownload
     * treats 0 as "no report".
     */
    private static Integer parseIntOrZero(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_detail);
        // getExtras() must not be null here; this line is outside the try.
        currentPosition = getIntent().getExtras().getInt("KeyPositionRingtone");
        keepScreenOn();
        getSupportActionBar().hide();
        try {
            String gsonRingtone = getIntent().getExtras().getString("KeyRingtone");
            currentRingtone = new Gson().fromJson(gsonRingtone, Ringtone.class);
            ringtonePlayer = RingtonePlayer.getInstance();
            // Stops any playback left over from the previous screen before this pager starts.
            ringtonePlayer.stop();
            setOnlineText = findViewById(R.id.text_set_online);
            findViewById(R.id.layout_top_icon_back_topbar_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            updateInviteCutButton();
            findViewById(R.id.btn_invite_cut).setOnClickListener(v -> onInviteClicked(v));
            setOnlineText = findViewById(R.id.text_set_online);
            setOnlineText.setVisibility(View.GONE);
            downloadIcon = findViewById(R.id.icon_set_download);
            findViewById(R.id.icon_delete).setOnClickListener(this);
            findViewById(R.id.text_delete).setOnClickListener(this);
            settingIcon = findViewById(R.id.icon_setting);
            settingIcon.setOnClickListener(this);
            nameText = findViewById(R.id.name_ringtone);
            nameText.setText(currentRingtone.getName());
            updateDownloadButtons();
            updateFavoriteIcon();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ringtonePager = findViewById(R.id.viewpager);
            ringtonePager.setScrollDuration(600);
            // A negative margin of a quarter of the screen width makes neighbouring pages overlap.
            // Example: 1080 px wide gives a margin of -270 px.
            ringtonePager.setPageMargin(-1 * metrics.widthPixels / 4);
            // The adapter gets a filtered copy, so its indexes can differ from those in
            // ringtoneList.
            pagerAdapter = new RingtonePagerAdapter(this, new RingtoneList<>(getPlayableRingtones()));
            ringtonePager.setPageTransformer(true, pagerAdapter);
            // Keeps three pages on each side alive, so nearby pages are not rebuilt during swipes.
            ringtonePager.setOffscreenPageLimit(3);
            ringtonePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int position) {
                    if (settingPanel != null) {
                        if (settingPanel.getVisibility() == View.VISIBLE) {
                            toggleSettingPanel(false);
                            settingPanelOpen = false;
                        }
                    }
                    updateDownloadButtons();
                    AccountManager.getInstance().putBoolean("displayed_reward", Boolean.FALSE);
                }

                @Override
                public void onPageSelected(int position) {
                    selectPage(position);
                    // selectPage has already set currentRingtone, so the position is taken from
                    // the adapter's own index of that ringtone.
                    DetailActivity.currentPosition = pagerAdapter.getItemPosition(currentRingtone);
                }
            });
            if (currentRingtone != null) {
                // The extra position is replaced by the index of the parsed ringtone in the
                // filtered adapter list before the pager is shown.
                currentPosition = pagerAdapter.getItemPosition(currentRingtone);
                ringtonePager.setAdapter(pagerAdapter);
                ringtonePager.setCurrentItem(currentPosition);
            }
            settingPanel = findViewById(R.id.layout_setting_default);
            bindSettingViews(findViewById(R.id.layout_detail_ringtone));
            // Overrides the default with the stored value; this must come before maybeShowAd,
            // which compares against it.
            adCount = AccountManager.getInstance().getInt("ad_count", adCount);
            maybeShowAd();
            setupFakeCallViews();
            settingConfirmReceiver = new DetailActivity.SettingConfirmReceiver();
            registerAppReceiver(settingConfirmReceiver, new IntentFilter("confirmSettingRingtone"));
            downloadConfirmReceiver = new DetailActivity.DownloadConfirmReceiver();
            registerAppReceiver(downloadConfirmReceiver, new IntentFilter("confirm_download"));
            nextPlayReceiver = new NextPlayReceiver();
            registerAppReceiver(nextPlayReceiver, new IntentFilter("key_broadcast_next_play"));
            watchAdsReceiver = new WatchAdsReceiver();
            registerAppReceiver(watchAdsReceiver, new IntentFilter("confirmWatchAds"));
            InterstitialAdManager.getInstance().preload();
            CommonUtils.onDetailOpened();
            // With isPlay set, playback starts 100 ms later on the pager's queue and uses
            // currentPosition as it is at that moment.
            if (getIntent().getExtras().getBoolean("isPlay")) {
                ringtonePager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.playPosition(DetailActivity.currentPosition);
                    }
                }, 100);
            }
        } catch (Exception e) {
            CommonUtils.logErrorMessage(e,"Error: ");
        }
        // Registered outside the try, so these two receivers exist even when the main setup
        // failed.
        closeReceiver = new CloseReceiver();
        registerAppReceiver(closeReceiver, new IntentFilter("CloseDetailActivity"));
        unlockReceiver = new UnlockItemReceiver();
        registerAppReceiver(unlockReceiver, new IntentFilter("UnlockItem"));
        InterstitialAdManager.getInstance().preload();
        // Makes this instance the target of the rewarded-ad callbacks that drive the download
        // unlock.
        RewardedAdManager.getInstance(this).setListener(this);
        AccountManager.getInstance().putBoolean("displayed_reward", Boolean.FALSE);
        Analytics.getInstance().logEvent("open_detail", 1);
        // The "need download" hint is shown once per install; the stored flag then suppresses it.
        if (!AccountManager.getInstance().getBoolean("show_toast_first_open", false)) {
            showToast(R.string.toast_need_download, Toast.LENGTH_LONG);
            AccountManager.getInstance().putValue("show_toast_first_open", Boolean.TRUE);
        }
    }

    /**
     * From API 33, dynamically registered receivers need an export flag; here they are not
     * exported, so other apps' broadcasts do not reach them.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public String getAdUnitId() {
        return getString(R.string.admod_ad_detail_banner_unit_id);
    }

    @Override
    public void onRewardedLoadFailed() {
        rewardNotReady = true;
    }

    @Override
    public void finish() {
        if (setRingtoneTask != null) {
            setRingtoneTask.cancel(true);
            setRingtoneTask = null;
        }

        RingtonePlayer.getInstance().stop();

        if (ringtoneChanged) {
            Intent intent = new Intent("common_action_key");
            intent.putExtra("action_name", "AskSatisfyRingtone");
            sendBroadcast(intent);
        }

        super.finish();
    }

    /**
     * Posts onto the UI thread, so it can be called from SetRingtoneTask's background work, for
     * example through saveToMediaStore's permission toast.
     */
    private void showToast(final int msg, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), msg, length).show();
                } catch (Exception e) {
                    CommonUtils.logErrorMessage(e, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            if (!checkContactAccess(false)) {
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                return;
            }
            handleContactPicked(data);
        }
        AccountManager.getInstance().putBoolean("showAppOpenAds", Boolean.FALSE);
        getMainApp().setInterstitialActive(false);
    }

    @Override
    public void onBackPressed() {
        MainApplication.getInstance().setInterstitialActive(false);
        AccountManager.getInstance().putBoolean("showAppOpenAds", Boolean.FALSE);
        if (fakeCallShown) {
            hideFakeCalls();
            return;
        }
        if (settingPanelOpen) {
            toggleSettingPanel(false);
        }
        if (!interstitialRequested && NetworkChecker.isConnected(this) && AccountManager.getInstance().isBackAdEnabled()) {
            showInterstitial(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks installation by looking up the invite-cut package; NameNotFoundException means it is
     * not installed.
     */
    private boolean isInviteCutInstalled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.techpro.cutringtone", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tells the app to show the downloaded list, then closes this screen.
     */
    private void broadcastShowDownloaded() {
        Intent intent = new Intent("ShowDownloaded");
        getApplicationContext().sendBroadcast(intent);
        finish();
    }

    /**
     * Returns without a dialog when checkPermissions(111) is false. On "yes" it deletes the file,
     * marks the ringtone as online again and closes the screen.
     */
    private void confirmDelete() {
        if (!checkPermissions(111)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes button clicked
                        RingtonePlayer.getInstance().stop();
                        // Delete Ringtone from Device
                        CommonUtils.deleteRingtoneFile(getApplicationContext(), currentRingtone.getFile(), permissionDeniedListener);
                        // Drops the cached download and ringtone lists held in CommonUtils, so
                        // they are not read stale after the delete.
                        CommonUtils.cachedDownloads = null;
                        CommonUtils.cachedRingtones = null;

                        // An online ringtone with an empty file path is what updateDownloadButtons
                        // and the listeners treat as not downloaded.
                        currentRingtone.online(true)
                                .file("");
                        // Both listener hubs get the same UpdateDownload event, so every list
                        // showing this ringtone refreshes.
                        for (EventListener listener : RingtoneAdapter.getCallbacks()) {
                            listener.onEvent(new Event<Ringtone>("UpdateDownload", currentRingtone));
                        }
                        for (EventListener listener : FavoriteListenerHub.getListeners()) {
                            listener.onEvent(new Event<Ringtone>("UpdateDownload", currentRingtone));
                        }
                        finish();
                        Analytics.getInstance().logEvent("DeleteRingtone", 1);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).create();
        builder.show();
    }

    /**
     * The disabled look marks that settings are unavailable until the ringtone is downloaded.
     */
    private void setSettingIconDisabled(boolean disabled) {
        settingIcon.setImageResource(disabled ? R.drawable.img_set_detail_disable : R.drawable.img_set_detail);
        settingIcon.setBackgroundResource(disabled ? R.drawable.bg_icon_feature_detail : R.drawable.bg_icon_download_detail);
    }

    /**
     * CommonUtils.toggleFavorite returning true is handled as "now a favorite" (active icon and
     * success toast). Listeners in both hubs are notified either way.
     */
    private void toggleFavorite() {
        ImageView favoriteIcon = findViewById(R.id.icon_favorite);
        if (CommonUtils.toggleFavorite(getApplicationContext(), currentRingtone)) {
            toastMessage(RingtoneType.FAVORITE.getSuccessMessage());
            favoriteIcon.setImageResource(R.drawable.icon_favorited_active_detail);
        } else {
            favoriteIcon.setImageResource(R.drawable.icon_favorite_detail);
            toastMessage(RingtoneType.FAVORITE.getFailedMessage());
        }
        for (EventListener listener : FavoriteListenerHub.getListeners()) {
            listener.onEvent(new Event<Ringtone>("UpdateFavorite", currentRingtone));
        }
        for (EventListener listener : RingtoneAdapter.getCallbacks()) {
            listener.onEvent(new Event<Ringtone>("UpdateFavorite", currentRingtone));
        }
    }

    /**
     * Writes the ringtone's local file into the audio media store with only the column of the
     * requested type marked true, and returns the row's uri, or null on any failure. For online
     * ringtones it runs on SetRingtoneTask's background thread.
     */
    private Uri saveToMediaStore(Ringtone ringtone, RingtoneType type) {
        // A null type returns null, which applyRingtone reports as a failure except for downloads
        // of local files.
        if (type == null) return null;
        try {
            ContentValues params = new ContentValues();
            params.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            // determine which of the settings types will be enabled.
            for (RingtoneType ringtoneType : RingtoneType.values()) {
                params.put(ringtoneType.getColumnName(), ringtoneType.getColumnName().equals(type.getColumnName()));
            }
            params.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // A null file means the ringtone could not be stored locally; the permission_denied
            // toast is shown and null is returned.
            File localFile = CommonUtils.getRingtoneFile(this, ringtone, type);
            if (localFile == null) {
                toastMessage(R.string.permission_denied);
                return null;
            }

            // Updates the ringtone's file path, so later code and the download cache see the saved
            // location.
            ringtone.file(localFile.getPath());
            params.put(MediaStore.Audio.AudioColumns.ARTIST, "ringtones");
            params.put(MediaStore.MediaColumns.DATA, localFile.getAbsolutePath());
            params.put(MediaStore.Audio.Media.TITLE, localFile.getName());
            params.put(MediaStore.MediaColumns.SIZE, localFile.length());

            // Above Q means API 30 and up, where the row is first inserted as pending and is
            // hidden until its audio is copied in.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                params.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // From API 30 the shared media store takes no path into app storage: the row is
                // named after the file and gets its own copy of the audio, written below.
                params.remove(MediaStore.MediaColumns.DATA);
                params.put(MediaStore.MediaColumns.DISPLAY_NAME, localFile.getName());
            }
            final Uri uri = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.getContentUriForPath(localFile.getAbsolutePath());

            // Looks for an existing row whose title equals the file name; the same name was
            // written as TITLE above.
            Cursor cursor = getContentResolver().query(
                    uri, null,
                    MediaStore.Audio.Media.TITLE + "=?", new String[]{localFile.getName()}, null);

            Uri newUri;
            // An existing row for the same file is updated rather than inserted again.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                // The _ID is read as text and parsed as a long to build the row's uri.
                newUri = ContentUris.withAppendedId(uri, Long.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID))));
                cursor.close();
                // The update path clears pending at once; the copy below then writes the audio
                // into that row.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    params.put(MediaStore.MediaColumns.IS_PENDING, 0);
                }
                getContentResolver().update(newUri, params, null, null);
            } else {
                if (cursor != null) cursor.close();
                newUri = getContentResolver().insert(uri, params);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && newUri != null) {
                try (InputStream in = new FileInputStream(localFile);
                     OutputStream out = getContentResolver().openOutputStream(newUri)) {
                    FileUtils.copy(in, out);
                }
                // The row, inserted as pending, is shown once its audio is written.
                params.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(newUri, params, null, null);
            }
            return newUri;
        } catch (Exception ex) {
            CommonUtils.logErrorWithTag(ex, "DetailActivity", "Exception");
        }
        return null;
    }

    /**
     * Stops the preview, hides every fake screen, then moves to rating/invite or the interstitial,
     * either of which may end the activity.
     */
    private void hideFakeCalls() {
        playPreview(false);
        fakeCallShown = false;
        fakeShowContainer.setVisibility(View.GONE);
        fakeCallContainer.setVisibility(View.GONE);
        fakeAlarmContainer.setVisibility(View.GONE);
        fakeSmsContainer.setVisibility(View.GONE);
        maybeRateOrInvite();
    }

    /**
     * Wires the fake call, alarm and SMS screens so that any tap on them closes them. The time and
     * date labels are filled once, at setup, not when a screen is shown.
     */
    private void setupFakeCallViews() {
        // Fake call UI interaction
        View callReceiver = findViewById(R.id.icon_accept_call);
        setAnimScale(callReceiver);

        View iconAlarm = findViewById(R.id.icon_fake_alarm);
        setAnimAlarmRotate(iconAlarm);

        fakeShowContainer = findViewById(R.id.container_show_fake);
        fakeCallContainer = findViewById(R.id.container_fake_call);
        fakeCallContainer.setOnClickListener(this);
        fakeAlarmContainer = findViewById(R.id.container_fake_alarm);
        fakeAlarmContainer.setOnClickListener(this);
        fakeSmsContainer = findViewById(R.id.container_fake_sms);
        fakeSmsContainer.setOnClickListener(this);

        findViewById(R.id.icon_decline_call).setOnClickListener(this);
        findViewById(R.id.icon_accept_call).setOnClickListener(this);

        // fill date | time in fake message
        ((TextView) findViewById(R.id.txt_time_alarm)).setText(CommonUtils.timeFormat.format(Calendar.getInstance().getTime()));
        ((TextView) findViewById(R.id.txt_time_sms)).setText(CommonUtils.timeFormat.format(Calendar.getInstance().getTime()));
        ((TextView) findViewById(R.id.txt_time_day_sms)).setText(CommonUtils.dateFormat.format(Calendar.getInstance().getTime()));
        ((TextView) findViewById(R.id.txt_msg_fake_sms_time_day)).setText(CommonUtils.dateFormat.format(Calendar.getInstance().getTime()));
        ((TextView) findViewById(R.id.txt_msg_fake_sms_time)).setText(CommonUtils.timeFormat.format(Calendar.getInstance().getTime()));
    }

    /**
     * The invite-cut button text depends on whether that app is installed when the screen opens.
     */
    private void updateInviteCutButton() {
        if (isInviteCutInstalled()) {
            ((TextView) findViewById(R.id.btn_invite_cut)).setText(R.string.open_invite_cut);
        } else {
            ((TextView) findViewById(R.id.btn_invite_cut)).setText(R.string.install_invite_cut);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon_accept_call:
            case R.id.icon_decline_call:
            case R.id.container_fake_call:
            case R.id.container_fake_alarm:
            case R.id.container_fake_sms:
                hideFakeCalls();
                break;
            case R.id.icon_setting:
                // An online ringtone cannot be set from the panel, so the user is told to download
                // it first.
                if (currentRingtone.isOnline()) {
                    showToast(R.string.toast_need_download, Toast.LENGTH_LONG);
                    return;
                }
                pagerAdapter.pausePlaying();
                toggleSettingPanel(!settingPanelOpen);
                break;
            case R.id.icon_delete:
            case R.id.text_delete:
                confirmDelete();
                break;
            case R.id.container_detail:
                hideSettingPanelIfOpen();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered once and its field is nulled. A receiver that was never
        // registered because setupContent failed early is skipped.
        if (setRingtoneTask != null) {
            setRingtoneTask.cancel(true);
            setRingtoneTask = null;
        }
        if (placeholderTask != null) {
            placeholderTask.cancel(true);
        }
        if (unlockReceiver != null) {
            unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
        if (settingConfirmReceiver != null) {
            unregisterReceiver(settingConfirmReceiver);
            settingConfirmReceiver = null;
        }
        if (downloadConfirmReceiver != null) {
            unregisterReceiver(downloadConfirmReceiver);
            downloadConfirmReceiver = null;
        }
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (nextPlayReceiver != null) {
            unregisterReceiver(nextPlayReceiver);
            nextPlayReceiver = null;
        }
        if (watchAdsReceiver != null) {
            unregisterReceiver(watchAdsReceiver);
            watchAdsReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        playPreview(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (pendingSetType == RingtoneType.DOWNLOAD) {
                    showToast(R.string.download_failed_confirm, Toast.LENGTH_LONG);
                } else {
                    showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                }
            } else {
                RingtoneType type = pendingSetType;
                if (type != null) {
                    // Example: pendingSetType ALARM with storage granted but no write-settings
                    // access starts nothing here; onResume continues it once access exists,
                    // because awaitingPermission is still true.
                    if (type == RingtoneType.DOWNLOAD || Settings.System.canWrite(this)) {
                        startSetRingtone(pendingSetType);
                    }
                } else {
                    showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                }
            }
        } else if (requestCode == 102) {
            // An empty grantResults array counts as granted here. The picker opens only if it is
            // not already open, a type is pending and write-settings access exists.
            if ((grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && !pickingContact && pendingSetType != null && Settings.System.canWrite(this)) {
                pickContact();
            } else {
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            }
        }
        AccountManager.getInstance().putBoolean("showAppOpenAds", Boolean.FALSE);
        getMainApp().setInterstitialActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rewardEarned) {
            requestSetRingtone(RingtoneType.DOWNLOAD);
            Analytics.getInstance().logEvent("view_rewarded", 1);
            rewardEarned = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !questionShown && awaitingPermission && pendingSetType != null
                && Settings.System.canWrite(this)) {
            if (pendingSetType == RingtoneType.CONTACT_RINGTONE) {
                if (!pickingContact && checkContactAccess(false)) {
                    pickContact();
                }
            } else if (hasStoragePermissions(getApplicationContext())) {
                startSetRingtone(pendingSetType);
            }
        }
        CommonUtils.onDetailResumed();
    }

    /**
     * A download counts as unlocked when reward_count is -1, when no rewarded ad could load, or
     * when this ringtone's id is in list_id_ringtone. Example: after a reward for id 42, "42" is
     * in the set and later downloads of it skip the ad.
     */
    private boolean isRewardUnlocked() {
        Set<String> rewardedIds = AccountManager.getInstance().getStringSet("list_id_ringtone");
        return (AccountManager.getInstance().getInt("reward_count", 0) == -1)
                || rewardNotReady
                || rewardedIds.contains(currentRingtone.getId().toString());
    }

    private void showAdmob() {
        loadAds();
    }

    private void hideAdmob() {
        hideAdLayout();
    }

    private void onPermissionApproved() {
        // Asks again for the permissions of request 101 after the permission dialog is approved.
        checkPermissions(101);
    }

    private void onInviteClicked(View view) {
        launchInviteCutConfirm();
    }

    /**
     * Makes the ringtone at an adapter position current: stops and resets playback, then refreshes
     * the name, the buttons, the favorite icon and the pager position. Errors are logged and the
     * page stays as it was.
     */
    private void selectPage(int position) {
        try {
            // Out-of-range positions are ignored. Example: with 5 pages, position 5 or -1 returns
            // without changes.
            if (pagerAdapter == null || position < 0 || pagerAdapter != null && position >= pagerAdapter.getCount()) {
                return;
            }
            currentRingtone = pagerAdapter.getRingtone(position);
            if (currentRingtone != null) {
                pagerAdapter.stopPlaying();
                pagerAdapter.resetPlayViews();
                nameText.setText(currentRingtone.getName());
                currentPosition = pagerAdapter.getItemPosition(currentRingtone);
                pagerAdapter.refreshViews();
                updateDownloadButtons();
                updateFavoriteIcon();
                ringtonePager.setCurrentItem(currentPosition);
            }

        } catch (Exception e) {
            CommonUtils.logError(e);
        }
    }

    private void launchInviteCutConfirm() {
        // Stops both players before the dialog opens. The dialog's answer returns to CloseReceiver
        // with its class name as sender.
        RingtonePlayer.getInstance().stop();
        pagerAdapter.stopPlaying();

        // Open dialog
        Intent i = new Intent(this, DialogConfirmInviteCut.class);
        i.putExtra("confirm_invite_cutringtone", isInviteCutInstalled());
        startActivity(i);
    }

    private void pickContact() {
        // Marks the picker as open so that onResume and the permission result do not open it
        // again; its result arrives in onActivityResult as request 103.
        pickingContact = true;
        contactUri = null;
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 103);
    }

    /**
     * When the invite-cut app is installed, it is launched with a description of this ringtone in
     * an extra. Otherwise its store page is opened through the market scheme, with a web store
     * page as fallback when no app handles that scheme.
     */
    private void openInviteCut(Ringtone ringtone) {
        if (isInviteCutInstalled()) {
            Analytics.getInstance().logEvent("open_invite_cut", 1);
            PackageManager manager = getPackageManager();
            Intent i = manager.getLaunchIntentForPackage("com.techpro.cutringtone");
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("open_cutringtone_other", RingtoneToCut.newRingtone(ringtone.getId(),
                    ringtone.getName(),
                    ringtone.getUrl(),
                    ringtone.getFile()).toString());
            startActivity(i);
        } else {
            try {
                Analytics.getInstance().logEvent("install_invite_cut", 1);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.techpro.cutringtone&referrer=utm_source%3Dtpcom%26utm_medium%3D" + "=invitecut"));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                CommonUtils.logErrorMessage(e, "ActivityNotFoundException: ");
                Analytics.getInstance().logEvent("install_invite_cut", 1);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.techpro.cutringtone&referrer=utm_source%3Dtpcom%26utm_medium%3D" + "=invitecut"));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * The preview is built lazily from ringtoneUri. true starts it only when it is idle and
     * otherwise falls to the stop branch; false stops it. The player's background sound is stopped
     * in both cases, but only when a preview exists.
     */
    private void playPreview(boolean play) {
        if ((ringtoneUri != null) && (previewRingtone == null)) {
            previewRingtone = RingtoneManager.getRingtone(this, ringtoneUri);
        }

        if (previewRingtone != null) {
            if (play && !previewRingtone.isPlaying()) {
                previewRingtone.play();
            } else {
                previewRingtone.stop();
            }
            // stop background sound
            RingtonePlayer.getInstance().stopBackgroundSound();
        }
    }

    private void startSetRingtone(RingtoneType ringtoneType) {
        // It always ends the wait for permission and clears pendingSetType once the set is started.
        awaitingPermission = false;
        if (ringtoneType == null) {
            pendingSetType = null;
            return;
        }
        // For online ringtones the type's status text and a banner ad are shown while the
        // background save runs; SetRingtoneTask hides them again when it finishes.
        if (currentRingtone.isOnline()) {
            String strSettingForOnline = getString(ringtoneType.getSettingMessage());
            setOnlineText.setText(strSettingForOnline);
            setOnlineText.setVisibility(View.VISIBLE);
            showAdmob();
        }
        setRingtone(currentRingtone, ringtoneType);
        pendingSetType = null;
    }

    /**
     * Reads the picked contact's uri; without one, nothing is set. It always returns true, and
     * errors are only logged.
     */
    private boolean handleContactPicked(Intent data) {
        try {
            //Get Contact Uri
            contactUri = data.getData();
            if (contactUri != null) {
                if (pendingSetType != null) {
                    String strSettingForOnline = getString(pendingSetType.getSettingMessage());
                    setOnlineText.setText(strSettingForOnline);
                    setOnlineText.setVisibility(View.VISIBLE);
                    showAdmob();
                    setRingtone(currentRingtone, pendingSetType);
                    pendingSetType = null;
                }
            }
        } catch (Exception e) {
            CommonUtils.logErrorMessage(e, "Set Ringtone for Contact error");
        }

        return true;
    }

    /**
     * Get playable Ringtone.
     *
     * @return List<Ringtone> playableRingtones
     */
    private List<Ringtone> getPlayableRingtones() {
        // A null list gives an empty pager. Entries whose id is "nativeAd", in any case, are
        // skipped.
        List<Ringtone> playableRingtones = new ArrayList<>();
        if (ringtoneList == null) {
            return playableRingtones;
        }
        for (Ringtone ringtone : ringtoneList) {
            if (!"nativeAd".equalsIgnoreCase(ringtone.getId())) {
                playableRingtones.add(ringtone);
            }
        }
        return playableRingtones;
    }

    /**
     * Downloads first need the reward unlock (otherwise the watch-ads dialog opens and playback
     * pauses), then storage access (otherwise the confirm-download dialog opens). Every other type
     * opens the setting confirm dialog, whose answer is expected on the confirmSettingRingtone
     * receiver.
     */
    private void requestSetRingtone(RingtoneType type) {
        if (type == RingtoneType.DOWNLOAD) {
            if (!isRewardUnlocked()) {
                startActivity(new Intent(getApplicationContext(), DialogConfirmWatchAds.class));
                if (RingtonePlayer.getInstance().isPlaying()) {
                    RingtonePlayer.getInstance().pause();
                }
            } else {
                if (hasStoragePermissions(getApplicationContext())) {
                    DetailActivity.this.startSetRingtone(type);
                } else {
                    Intent i = new Intent(getApplicationContext(), DialogConfirmDownload.class);
                    startActivity(i);
                }
            }
        } else {
            Intent i = new Intent(getApplicationContext(), DialogConfirmSetting.class);
            startActivity(i);
        }
    }

    /**
     * Applies the saved ringtone for the given type, or reports a finished download.
     *
     * @param uri             media store uri of the saved ringtone, null if saving failed
     * @param type            ringtoneType
     * @param currentRingtone ringtone being applied
     * @param setFromDialog   is set from dialog
     */
    private void applyRingtone(Uri uri, RingtoneType type, Ringtone currentRingtone, boolean setFromDialog) {
        // A null uri fails every type except the download of a ringtone that is no longer online.
        // Example: a DOWNLOAD with a null uri for a local ringtone still reports success; for an
        // online one it reports failure.
        if (uri == null && (type != RingtoneType.DOWNLOAD || currentRingtone.isOnline())) {
            toastMessage(type.getFailedMessage());
        } else {
            if (type != RingtoneType.DOWNLOAD) {
                try {
                    // Non-contact types set the system default for the type's RingtoneManager
                    // kind. The contact type instead writes the uri string into the picked
                    // contact's CUSTOM_RINGTONE column.
                    if (type != RingtoneType.CONTACT_RINGTONE) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type.getRingtoneManagerType(), uri);
                    } else if (contactUri != null) {
                        ContentValues values = new ContentValues(1);
                        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
                        getContentResolver().update(contactUri, values, null, null);
                    }
                    CommonUtils.increaseActionCount();
                    // Recorded only after the write succeeded: finish() asks for feedback,
                    // showTryNewRingtone picks its screen and playPreview plays this uri.
                    ringtoneChanged = true;
                    currentSetType = type;
                    ringtoneUri = uri;
                    // Open dialog
                    Intent i = new Intent(DetailActivity.this, DialogSettingRingtoneSuccess.class);
                    i.putExtra("confirm_setting_success", type.getSuccessType());
                    startActivity(i);
                } catch (Exception ex) {
                    CommonUtils.logErrorWithTag(ex, "DetailActivity", "Exception");
                    // A SecurityException means the system refused the write, so the permission
                    // toast is shown instead of the type's failure message.
                    if (ex instanceof SecurityException) {
                        showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                    } else {
                        toastMessage(type.getFailedMessage());
                    }
                }
            } else {
                toastMessage(type.getSuccessMessage());
                updateDownloadButtons();
                AccountManager.getInstance().increaseDownloadCount();
            }
            Analytics.getInstance().logEventWithParams("SetRingtone", "", "", 1);
            if (currentRingtone.isOnline()) {
                CommonUtils.increaseActionCount();
            }
        }
    }

    /**
     * Every entry in iconTypeMap is bound, so each view id in the map must exist in the given
     * layout or findViewById returns null and the binding fails.
     */
    private void bindSettingViews(RelativeLayout layout) {
        Typeface regularFont = CommonUtils.getRegularFont(getApplicationContext());
        for (int i = 0; i < iconTypeMap.size(); i++) {
            bindSettingView(layout, iconTypeMap.keyAt(i), iconTypeMap.valueAt(i), regularFont);
        }
    }

    private void bindSettingView(RelativeLayout layout, int viewId, RingtoneType ringtoneType, Typeface regularFont) {
        View view = layout.findViewById(viewId);
        view.setTag(ringtoneType);
        view.setOnClickListener(iconClickListener);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(regularFont);
        }
    }

    /**
     * Example: id "42" is cached with the type's key and sent once by DownloadTask; a later call
     * for 42 fails addIfAbsent and is skipped, and "abc" parses to 0 and is never reported.
     */
    private void reportDownload(String id, RingtoneType type) {
        Integer numericId = parseIntOrZero(id);
        if (numericId > 0) {
            if (requestedIds.addIfAbsent(numericId)) {
                // Save data to cache
                MntManager.getInstance().cacheRingtone(currentRingtone, type.getKey());

                new DownloadTask().execute(id, type.getKey());
            }
        }
    }

    private void hideSettingPanelIfOpen() {
        if (settingPanelOpen) {
            toggleSettingPanel(false);
        }
    }

    /**
     * update Download icon
     */
    private void updateDownloadButtons() {
        // Check the current ringtone
        if (!currentRingtone.isOnline()) {
            downloadIcon.setVisibility(View.GONE);
            findViewById(R.id.text_set_download).setVisibility(View.GONE);
            findViewById(R.id.icon_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.text_delete).setVisibility(View.VISIBLE);
            setSettingIconDisabled(false);
        } else {
            downloadIcon.setVisibility(View.VISIBLE);
            downloadIcon.setImageResource(isRewardUnlocked() ? R.drawable.img_button_download_viewed_reward : R.drawable.img_button_download);
            findViewById(R.id.text_set_download).setVisibility(View.VISIBLE);
            findViewById(R.id.icon_delete).setVisibility(View.GONE);
            findViewById(R.id.text_delete).setVisibility(View.GONE);
            setSettingIconDisabled(true);
        }
    }

    private void setRewardedDownloadIcon() {
        // Called as soon as a reward is earned, before onResume starts the download.
        downloadIcon.setImageResource(R.drawable.img_button_download_viewed_reward);
    }

    /**
     * update Favorite icon
     */
    private void updateFavoriteIcon() {
        // Chooses the icon from the stored favorite state instead of a field, so it stays correct
        // after swiping.
        if (CommonUtils.isFavorite(getApplicationContext(), currentRingtone)) {
            ImageView imageView = findViewById(R.id.icon_favorite);
            imageView.setImageResource(R.drawable.icon_favorited_active_detail);
        } else {
            ImageView imageView = findViewById(R.id.icon_favorite);
            imageView.setImageResource(R.drawable.icon_favorite_detail);
        }
    }

    private void maybeShowAd() {
        // Example with adCount 7: an action count of 10 passes both tests and sets adDue; 8 fails
        // the multiple-of-5 test; 5 is below 7. updateActionCount is then called, so the same
        // count does not trigger twice.
        if (CommonUtils.getActionCount() >= adCount && (CommonUtils.getActionCount() % 5 == 0)) {
            adDue = true;
            CommonUtils.updateActionCount();
        }
    }

    /**
     * Saves the ringtone and applies it; online ringtones are saved in a background task.
     *
     * @param ringtone selected ringtone
     * @param type     which type is set
     */
    private void setRingtone(Ringtone ringtone, RingtoneType type) {
        // Local ringtones are saved and applied at once on the UI thread. Online ones, or a local
        // save that threw, go to SetRingtoneTask on the thread pool.
        try {
            if (!ringtone.isOnline()) {
                Uri uri = saveToMediaStore(ringtone, type);
                applyRingtone(uri, type, ringtone, false);
                return;
            }
        } catch (Exception ex) {
            CommonUtils.logErrorMessage(ex, "setRingtone");
        }
        // The flags are reset before the task starts, so a uri from an earlier set is not read by
        // the new task.
        ringtoneSetOk = true;
        ringtoneUri = null;
        setRingtoneTask = new SetRingtoneTask(this);
        setRingtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RingtoneRequest(ringtone, type));
    }

    /**
     * For a contact set, the picker opens only when checkContactAccess(true) returns true. Other
     * types start at once when checkWriteSettings() returns false; otherwise awaitingPermission,
     * set above, lets onResume or the permission result continue later.
     */
    private void onSettingConfirmed(RingtoneType type) {
        awaitingPermission = true;
        questionShown = false;
        if (pendingSetType == RingtoneType.CONTACT_RINGTONE) {
            pickingContact = false;
            if (checkContactAccess(true)) {
                pickContact();
            }
        } else {
            if (!checkWriteSettings()) {
                DetailActivity.this.startSetRingtone(type);
            }
        }
    }

    /**
     * Sends the download of a ringtone to the server.
     */
    private static class DownloadTask extends AsyncTask<String, Void, Void> {

        /**
         * params[0] is the ringtone id and params[1] the type key; "down" is sent when no key is
         * given.
         */
        protected Void doInBackground(String... params) {
            String type = params.length > 1 ? params[1] : "down";
            RingtoneRepository.execute(ApiClient.getInstance()
                    .getService()
                    .download(params[0], type), false);
            return null;
        }
    }

    /**
     * Saves an online ringtone to the media store in the background, then applies it.
     */
    private static class SetRingtoneTask extends AsyncTask<RingtoneRequest, Integer, Ringtone> {

        /**
         * Held weakly so the running task does not keep a closed activity in memory; both
         * callbacks give up when it is gone.
         */
        private WeakReference<DetailActivity> activityRef;
        private RingtoneType requestedType;

        private SetRingtoneTask(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Saves on a background thread and stores the uri and success flag on the activity. It
         * returns null when the activity is gone, which onPostExecute treats as cancellation.
         */
        protected Ringtone doInBackground(RingtoneRequest... params) {
            DetailActivity activity = activityRef.get();
            if (activity == null || activity.getApplicationContext() == null) {
                return null;
            }
            RingtoneRequest request = params[0];
            Ringtone currentRingtone = request.ringtone;
            requestedType = request.type;
            activity.ringtoneUri = activity.saveToMediaStore(currentRingtone, request.type);
            activity.ringtoneSetOk = activity.ringtoneUri != null;
            return currentRingtone;
        }

        /**
         * On the UI thread: hides the status text and banner, reports a failed save, otherwise
         * records the download, notifies the lists, applies the ringtone and reports the download
         * to the server.
         */
        protected void onPostExecute(Ringtone currentRingtone) {
            DetailActivity activity = activityRef.get();
            if (activity == null || activity.getApplicationContext() == null) {
                cancel(true);
            } else {
                if (currentRingtone != null) {
                    activity.setOnlineText.setVisibility(View.GONE);

                    activity.hideAdmob();
                    try {
                        if (!activity.ringtoneSetOk && requestedType != null) {
                            activity.toastMessage(requestedType.getFailedMessage());
                            return;
                        }
                        if (activity.ringtoneSetOk) {
                            AccountManager manager = AccountManager.getInstance();
                            Set<String> downloads = manager.getStringSet("cached_data_down");
                            // The new cache entry gets the next index after the stored ones.
                            // Example: 3 stored entries give index 4.
                            downloads.add(currentRingtone.online(false).setIndex(downloads.size() + 1).toString());
                            manager.putStringSet("cached_data_down", downloads);
                            CommonUtils.cachedDownloads = null;
                            for (EventListener listener : RingtoneAdapter.getCallbacks()) {
                                listener.onEvent(new Event<Ringtone>("UpdateDownload", currentRingtone));
                            }
                            for (EventListener listener : FavoriteListenerHub.getListeners()) {
                                listener.onEvent(new Event<Ringtone>("UpdateDownload", currentRingtone));
                            }
                        }
                        // Applying needs a uri, except for a download of a ringtone that is no
                        // longer online, which applyRingtone reports as a finished download.
                        if (activity.ringtoneUri != null || ((requestedType == RingtoneType.DOWNLOAD) && !currentRingtone.isOnline())) {
                            activity.applyRingtone(activity.ringtoneUri, requestedType, currentRingtone, true);
                        }
                        activity.reportDownload(currentRingtone.getId(), requestedType);
                    } catch (Exception ex) {
                        CommonUtils.logError(ex);
                    }

                    return;
                }
                cancel(true);
            }
        }
    }

    private static class PlaceholderTask extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {
            throw new AbstractMethodError();
        }
    }

    /**
     * Shows the try-it screen for the last applied type: ALARM opens the fake alarm, NOTIFICATION
     * the fake SMS, and every other type the fake incoming call.
     */
    private void showTryNewRingtone() {
        fakeCallShown = true;
        fakeShowContainer.setVisibility(View.VISIBLE);
        fakeCallContainer.setVisibility(View.GONE);
        fakeAlarmContainer.setVisibility(View.GONE);
        fakeSmsContainer.setVisibility(View.GONE);
        View container;
        if (currentSetType == RingtoneType.ALARM) {
            container = fakeAlarmContainer;
        } else if (currentSetType == RingtoneType.NOTIFICATION) {
            container = fakeSmsContainer;
        } else {
            container = fakeCallContainer;
        }
        container.setVisibility(View.VISIBLE);
    }

    private void showInterstitial(boolean finishActivity) {
        // interstitialRequested limits this to one request per activity and also stops
        // onBackPressed from asking again.
        if (!interstitialRequested) {
            interstitialRequested = true;
            // finishActivity is passed on to the ad manager. Back passes false and relies on the
            // close broadcast from MainApplication instead.
            InterstitialAdManager.getInstance().requestShow(finishActivity);
        }
    }

    /**
     * Showing hides the invite-cut row and animates the panel in. Hiding animates the panel out,
     * and only when that animation ends is the panel hidden and the invite-cut row brought back.
     */
    private void toggleSettingPanel(boolean show) {
        if (show) {
            settingPanelOpen = true;
            settingPanel.setVisibility(View.VISIBLE);

            Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide_setting_default);

            findViewById(R.id.layout_invite_cut_ringtone).setAnimation(hideAnimation);
            findViewById(R.id.layout_invite_cut_ringtone).setVisibility(View.INVISIBLE);

            ((ImageView) findViewById(R.id.icon_setting)).setImageResource(R.drawable.icon_set_detail);
            Animation showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_show_setting_default);
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }


            });
            settingPanel.setAnimation(showAnimation);
        } else {
            Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide_setting_default);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    settingPanel.setVisibility(View.INVISIBLE);
                    Animation showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_show_setting_default);
                    findViewById(R.id.layout_invite_cut_ringtone).setAnimation(showAnimation);
                    findViewById(R.id.layout_invite_cut_ringtone).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            settingPanel.startAnimation(hideAnimation);

            settingPanelOpen = false;
        }
    }

    private void maybeRateOrInvite() {
        AccountManager am = AccountManager.getInstance();
        // When rating is not enabled and no invite has been shown, the invite dialog is asked for
        // and the activity finishes. The key is the set type's key, "_" and the ringtone id, so
        // id 42 gives the type key followed by "_42".
        if (!am.isEnabled("rate_app_key") && !getMainApp().isInviteShown()) {
            // A fixed fallback id is used when no ringtone is current, so the key always has two
            // parts.
            String id = "1000000";
            if (currentRingtone != null) {
                id = currentRingtone.getId();
            }
            String feedbackKey = currentSetType.getKey() + "_" + id;
            Intent intentRateReceiver = new Intent("ShowDialogInviteReceiver");
            intentRateReceiver.putExtra("TypeFeedbackKey", feedbackKey);
            getApplicationContext().sendBroadcast(intentRateReceiver);
            finish();
        } else {
            showInterstitial(true);
        }
    }

    private void toastMessage(int resId) {
        // Short toasts for status messages; showToast is called directly for the long permission
        // and download hints.
        showToast(resId, Toast.LENGTH_SHORT);
    }

    private void showRingtoneQuestion() {
        // The answer arrives at UnlockItemReceiver with this dialog's class name as sender.
        questionShown = true;
        startActivity(new Intent(this, DialogRingtoneQuestion.class));
    }


    @Override
    public void onRewardedAdClosed() {
        // Once the reward has been earned, closing the ad leaves displayed_reward set to true.
        if (rewardEarned) return;
        // user closed ad before reward
        AccountManager.getInstance().putBoolean("displayed_reward", Boolean.FALSE);
    }

    @Override
    public void onRewardedAdLoaded() {
        rewardNotReady = false;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        rewardEarned = true;
        AccountManager.getInstance().putBoolean("displayed_reward", Boolean.TRUE);
        setRewardedDownloadIcon();

        AccountManager.getInstance().putValue("showRewardAdsCount", 0);
        Set<String> set = AccountManager.getInstance().getStringSet("list_id_ringtone");
        set.add(currentRingtone.getId().toString());
        AccountManager.getInstance().putStringSet("list_id_ringtone", set);
    }

    /**
     * Bundles the ringtone and the type into the single argument that SetRingtoneTask receives.
     */
    private class RingtoneRequest {
        private Ringtone ringtone;
        private RingtoneType type;

        private RingtoneRequest(Ringtone ringtone, RingtoneType type) {
            this.ringtone = ringtone;
            this.type = type;
        }
    }

    /**
     * An answer from the watch-ads dialog; a missing isApproved extra counts as approved. When
     * showAd() returns false, the download goes on without the ad, through storage access or the
     * confirm-download dialog.
     */
    private class WatchAdsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isApproved = intent.getBooleanExtra("isApproved", true);
            if (isApproved) {
                if (!RewardedAdManager.getInstance(DetailActivity.this).showAd()) {
                    if (hasStoragePermissions(getApplicationContext())) {
                        DetailActivity.this.startSetRingtone(RingtoneType.DOWNLOAD);
                    } else {
                        Intent i = new Intent(getApplicationContext(), DialogConfirmDownload.class);
                        startActivity(i);
                    }
                }
            }
        }
    }

    /**
     * An answer from the confirm-download dialog; a missing isApproved extra counts as approved.
     * The download starts only when checkPermissions(111) returns true, otherwise it continues in
     * onRequestPermissionsResult.
     */
    private class DownloadConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isApproved = intent.getBooleanExtra("isApproved", true);
            if (isApproved) {
                if (checkPermissions(111)) {
                    DetailActivity.this.startSetRingtone(RingtoneType.DOWNLOAD);
                }
            } else {
                DetailActivity.this.toastMessage(R.string.download_failed_confirm);
            }
        }
    }

    /**
     * Continues the stored type on approval; a refusal or a missing type ends the wait for
     * permission. The app-open ad flags are cleared in both cases.
     */
    private class SettingConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isApproved = intent.getBooleanExtra("isApproved", true);
            if (isApproved && DetailActivity.pendingSetType != null) {
                DetailActivity.this.onSettingConfirmed(DetailActivity.pendingSetType);
            } else {
                awaitingPermission = false;
            }
            MainApplication.getInstance().setInterstitialActive(false);
            AccountManager.getInstance().putBoolean("showAppOpenAds", Boolean.FALSE);
        }
    }

    /**
     * Handles only answers from the question dialog. A correct answer continues with
     * requestSetRingtone, a wrong one shows a toast, and declining ends the wait for permission.
     */
    private class UnlockItemReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String senderName = intent.getStringExtra("SendFrom");
            boolean isApproved = intent.getBooleanExtra("isApproved", false);
            if (DialogRingtoneQuestion.class.getSimpleName().equals(senderName)) {
                boolean isCorrect = intent.getBooleanExtra("isCorrect", false);
                if (isApproved) {
                    if (isCorrect && DetailActivity.pendingSetType != null) {
                        DetailActivity.this.requestSetRingtone(DetailActivity.pendingSetType);
                    } else {
                        DetailActivity.this.toastMessage(R.string.answer_incorrect);
                    }
                } else {
                    awaitingPermission = false;
                }
            }
        }
    }

    /**
     * Dispatches on the sender name. MainApplication finishes the screen after an interstitial was
     * requested. The permission dialogs request 101 or 102. The success dialog leads to the try-it
     * screen or to rating/invite. The invite-cut dialog opens that app.
     */
    private class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String senderName = intent.getStringExtra("SendFrom");
            if (MainApplication.class.getSimpleName().equalsIgnoreCase(senderName)) {
                if (interstitialRequested) {
                    if (finishWithDownloadList) {
                        broadcastShowDownloaded();
                    }
                    finish();
                }
            } else if (DialogPermissionConfirm.class.getSimpleName().equalsIgnoreCase(senderName)) {
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved) {
                    DetailActivity.this.onPermissionApproved();
                    return;
                }
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            } else if (DialogContactPermissionConfirm.class.getSimpleName().equalsIgnoreCase(senderName)) {
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved && (DetailActivity.pendingSetType == RingtoneType.CONTACT_RINGTONE)) {
                    checkPermissions(102);
                    return;
                }
                showToast(R.string.permission_reject, Toast.LENGTH_LONG);
            } else if (DialogSettingRingtoneSuccess.class.getSimpleName().equals(senderName)) {
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved) {
                    Analytics.getInstance().logEvent("TryNewRingtone", 1);
                    showTryNewRingtone();
                    playPreview(true);
                } else {
                    maybeRateOrInvite();
                }
            } else if (DialogConfirmInviteCut.class.getSimpleName().equals(senderName)) {
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved) {
                    openInviteCut(currentRingtone);
                }
            }
        }
    }

    /**
     * The position is incremented before selectPage. At the last page, selectPage ignores the
     * out-of-range index and the current page stays.
     */
    private class NextPlayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // move to the next ringtone in the pager
            int position = ++DetailActivity.currentPosition;
            DetailActivity.this.selectPage(position);
        }
    }
}
