/*
 * Provides the shared base for the app's screens. It fixes a portrait, full-screen window, wires
 * the toolbar, navigation drawer and notification switch, and swaps list fragments into one
 * container while keeping the title, menu icon, search icon and footer in step. Up to four
 * non-exported broadcast receivers are registered in onCreate and unregistered in onDestroy; they
 * react to confirmation dialogs shown as separate activities and drive the permission checks that
 * end in resetDefaultRingtones. A rate flow steps through dialog types 1 to 4 via
 * onRateDialogResult, and lifecycle hooks pause playback and flag app-open ads for onRestart.
 */
package com.welmevan.babyfunny.collections;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.welmevan.babyfunny.collections.ads.AppOpenAdManager;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.analytics.Analytics;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.dialogs.DialogConfirmResetRingtone;
import com.welmevan.babyfunny.collections.dialogs.DialogContactPermissionConfirm;
import com.welmevan.babyfunny.collections.dialogs.DialogPermissionConfirm;
import com.welmevan.babyfunny.collections.list.CollectionRingtoneFragment;
import com.welmevan.babyfunny.collections.list.HomeRingtoneFragment;
import com.welmevan.babyfunny.collections.list.MoreAppsFragment;
import com.welmevan.babyfunny.collections.list.UserProfileFragment;
import com.welmevan.babyfunny.collections.network.RingtoneRepository;
import com.welmevan.babyfunny.collections.service.PlaybackService;
import com.welmevan.babyfunny.collections.ui.rate.FeedbackAppLayout;
import com.welmevan.babyfunny.collections.ui.rate.InviteRateAppLayout;
import com.welmevan.babyfunny.collections.ui.rate.RateAppLayout;
import com.welmevan.babyfunny.collections.ui.rate.RateAppOnStoreLayout;
import com.welmevan.babyfunny.collections.ui.rate.RateDialogCallback;

import java.util.List;

/**
 * Subclasses supply the layout in setupContent, and that layout must contain the view ids this
 * class looks up, such as the footer, the top bar icons and the title, because most helpers call
 * findViewById on them without a null check.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, RateDialogCallback {

    private BroadcastReceiver dialogApprovedReceiver;
    private ResetRingtoneReceiver resetReceiver;
    protected PermissionResultReceiver permissionReceiver;
    private FeedbackReceiver feedbackReceiver;
    private AlertDialog dialog;
    private AppOpenAdManager appOpenAdManager;
    /**
     * Set when resetDefaultRingtones had to launch the permission explanation screen and could not
     * reset yet; a denied permission dialog clears it in PermissionResultReceiver.
     */
    protected boolean writeSettingsPending;
    /**
     * Raised by the reset menu item and cleared by the first matching PermissionResultReceiver
     * broadcast, so only one permission answer is handled per reset request.
     */
    protected boolean resetPending;
    protected DrawerLayout drawerLayout;

    protected ProgressBar progressBar;

    /**
     * Requested together under code 111. hasPermissions skips MODIFY_AUDIO_SETTINGS, so in
     * practice only the other three decide whether storage access counts as granted.
     */
    protected final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECEIVE_BOOT_COMPLETED};

    /**
     * Checked by checkContactAccessWithWrite and requested under code 102; the storage permissions
     * are repeated here so a contact request also covers file access.
     */
    protected final String[] contactPermissions = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Holds the footer id last passed to onFooterSelected or openCollection; -1 matches no footer,
     * so the first selection of any tab always replaces the fragment.
     */
    public int currentFooterId = -1;
    /**
     * Set by FeedbackReceiver, read by onResume to decide whether to offer the invite, and
     * consumed and reset to null when feedback is sent.
     */
    private String feedbackType = null;

    /**
     * updateFooter registers this activity as the click listener of every footer tab, so
     * subclasses override this to route those clicks; here it does nothing.
     */
    @Override
    public void onClick(View view) {

    }


    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, which is
     * the main thread, so the delayed invite runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so onDestroy can remove the exact instance that onResume posted.
     */
    private Runnable showInviteRunnable = () -> showInviteDialog();

    /**
     * Builds one of four rate dialogs: 1 invite, 2 star rating, 3 store prompt, 4 feedback form.
     * The created dialog replaces the dialog field, which onRateDialogResult and onDialogDismissed
     * dismiss before moving on.
     */
    private void showRateDialog(int type, Bundle result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = null;

        if (type == 1) {
            view = inflater.inflate(R.layout.dialog_invite_rate_app, null);
            ((InviteRateAppLayout) view).setCallback(this);
        } else if (type == 2) {
            view = inflater.inflate(R.layout.dialog_rate_app, null);
            ((RateAppLayout) view).setCallback(this);
        } else if (type == 3) {
            view = inflater.inflate(R.layout.dialog_invite_rate_store, null);
            ((RateAppOnStoreLayout) view).setCallback(this);
        } else if (type == 4) {
            view = inflater.inflate(R.layout.dialog_feedback_app, null);
            ((FeedbackAppLayout) view).setCallback(this);
            ((FeedbackAppLayout) view).setRateStatus(result);
        }

        builder.setView(view);

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        if (type == 1) {
            // The animation style is set before show() so it applies to the window as it appears.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        dialog.show();

        if (type == 1) {
            // Background and size are applied after show(), once the dialog window has been set
            // up; only the invite dialog keeps a transparent background and its own size.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            dialog.getWindow().setBackgroundDrawable(getDrawable(R.drawable.bg_dialog_rate_app));
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The dialog takes 85 percent of the screen width; a 1080 pixel wide display gives
            // (int)(1080 * 0.85) = 918 pixels.
            int dialogWidth = (int) (displayMetrics.widthPixels * 0.85);
            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Posts the toast to the UI thread so any caller can use it; a failure while showing is logged
     * instead of thrown.
     */
    private void showToast(final int resId, final int duration) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), resId, duration).show();
                } catch (Exception e) {
                    CommonUtils.logError(e, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    /**
     * Handles the "confirmResetRingtone" broadcast from the reset confirmation screen. An approval
     * restores all three ringtone kinds; any answer clears the interstitial flag so onStop does
     * not flag an app-open ad for this detour.
     */
    private class ResetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean approved = intent.getBooleanExtra("isApproved", false);
            if (approved) {
                resetDefaultRingtones("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
            }

            getMainApp().setInterstitialActive(false);
        }
    }

    /**
     * Completes the reset flow after the permission explanation dialog answers. Approval moves on
     * to the runtime storage request and write-settings screen; refusal drops the pending reset
     * and reports the denial.
     */
    private class PermissionResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("SendFrom");
            boolean isApproved = intent.getBooleanExtra("isApproved", false);

            // The case-insensitive match against DialogPermissionConfirm's simple name ignores
            // broadcasts from other senders on the same action.
            if (resetPending && DialogPermissionConfirm.class.getSimpleName().equalsIgnoreCase(from)) {
                resetPending = false;
                if (isApproved) {
                    checkWritePermissions();
                } else {
                    writeSettingsPending = false;
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Reacts to the "CloseDetailActivity" broadcast only when the sender tags itself "Dialog" and
     * approves, then starts the storage and write-settings checks.
     */
    private class DialogApprovedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            if (sendFrom != null && sendFrom.equalsIgnoreCase("Dialog")) {
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved) {
                    checkWritePermissions();
                }
            }
        }
    }

    /**
     * Registered only outside StartActivity and DetailActivity; it marks an invite pending in the
     * application and stores the feedback type, and onResume uses both.
     */
    private class FeedbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An invite is pending and the type is stored. onResume uses both to decide whether to
            // offer the invite.
            getMainApp().setInvitePending(true);
            feedbackType = intent.getStringExtra("TypeFeedbackKey");
        }
    }

    private void showInviteDialog() {
        showRateDialog(1, null);
    }

    /**
     * Static so the task holds no reference to the activity while it runs. params[0] is the
     * feedback text and params[1] its type, matching the order used when it is started from
     * onRateDialogResult.
     */
    private static class FeedbackTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            String feedback = params[0];
            String platform = "";
            String typeFeedback = params[1];

            RingtoneRepository.postFeedback(feedback, platform, typeFeedback);
            return null;
        }
    }

    /**
     * From API 23 the context's getColor is used; older versions fall back to Resources.getColor.
     */
    private int getColorCompat(int colorId) {
        int color = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = getColor(colorId);
        } else {
            color = getResources().getColor(colorId);
        }
        return color;
    }

    /**
     * Reports whether any running process with this app's uid is in the foreground importance
     * class. Any exception, including a null process list making the loop throw, yields false,
     * which lets onStop treat the app as backgrounded.
     */
    private boolean isAppInForeground() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.uid == getApplicationInfo().uid) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any key other than home, collection and profile is logged as "MoreAppScreen". Every screen
     * switch also stops the ringtone preview.
     */
    private void trackScreen(String fragmentKey) {
        String screenName = "";
        if ("key_to_home_fragment".equals(fragmentKey)) {
            screenName = "HomeScreen";
        } else if ("key_to_collection_fragment".equals(fragmentKey)) {
            screenName = "CollectionScreen";
        } else if ("key_to_user_fragment".equals(fragmentKey)) {
            screenName = "ProfileScreen";
        } else {
            screenName = "MoreAppScreen";
        }

        Analytics.getInstance().logScreen(this, screenName);
        // Stopping here means a preview never keeps playing after its list is replaced.
        RingtonePlayer.getInstance().stop();
    }

    private void openRequestRingtone() {
        RingtonePlayer.getInstance().stop();
        Intent intent = new Intent(getApplicationContext(), RequestRingtoneActivity.class);
        startActivity(intent);
    }

    /**
     * The back icon is first reset to its plain look and made visible; only the collection key
     * recolours it. An unknown key leaves the menu icon and background unchanged.
     */
    private void updateMenuIcon(String fragmentKey) {
        View layoutIconActionBar = findViewById(R.id.layout_topbar_icon_menu);
        ImageView iconMenu = findViewById(R.id.icon_menu);
        updateBackIcon(View.VISIBLE, false);
        if (fragmentKey.equals("key_to_home_fragment")) {
            iconMenu.setImageResource(R.drawable.img_menu_home);
            layoutIconActionBar.setBackgroundResource(R.drawable.bg_menu_home);
        } else if (fragmentKey.equals("key_to_collection_fragment")) {
            iconMenu.setImageResource(R.drawable.img_menu_collection);
            layoutIconActionBar.setBackgroundResource(R.drawable.bg_menu_collection);
            updateBackIcon(View.VISIBLE, true);
        } else if (fragmentKey.equals("key_to_user_fragment")) {
            iconMenu.setImageResource(R.drawable.img_menu_profile);
            layoutIconActionBar.setBackgroundResource(R.drawable.bg_menu_profile);
        } else if (fragmentKey.equals("key_to_moreapp_fragment")) {
            iconMenu.setImageResource(R.drawable.img_menu_more_app);
            layoutIconActionBar.setBackgroundResource(R.drawable.bg_menu_moreapp);
        }
    }

    /**
     * Sets both the label and its typeface from the same flag so they always agree.
     */
    private void updateNotifyText(Context context, boolean enabled, TextView textNotify) {
        if (enabled) {
            textNotify.setText(R.string.on);
        } else {
            textNotify.setText(R.string.off);
        }
        textNotify.setTypeface(enabled ? CommonUtils.getOnTypeface(context) : CommonUtils.getOffTypeface(context));
    }

    /**
     * Advances the rate flow after the current dialog is dismissed. Type 1 opens the rating
     * dialog; type 2 opens the store prompt when RateStarKey is true, otherwise the feedback form;
     * type 3 opens the store; type 4 sends the feedback. For example, a low rating arrives as type
     * 2 with RateStarKey false, so type 4 is shown with the rate status and star count.
     */
    @Override
    public void onRateDialogResult(int type, Bundle data) {
        if (dialog != null) {
            dialog.dismiss();
        }

        switch (type) {
            case 1:
                showRateDialog(2, null);
                break;
            case 2:
                Bundle result = new Bundle();
                boolean rateStar = data.getBoolean("RateStarKey", false);
                if (rateStar) {
                    Analytics.getInstance().logEvent("ShowDialogInviteRateStore", 1);
                } else {
                    // Only the feedback path fills the bundle; the store prompt receives it empty,
                    // and showRateDialog reads it only for type 4.
                    result.putString("RateStatusKey", data.getString("RateStatusKey"));
                    result.putInt("StarCountKey", data.getInt("StarCountKey"));
                    // Setting rate_app_key stops onResume from offering the invite again.
                    AccountManager.getInstance().saveFlag("rate_app_key", true);
                    Analytics.getInstance().logEvent("ShowDialogFeedback", 1);
                }

                int nextDialogType = rateStar ? 3 : 4;
                showRateDialog(nextDialogType, result);
                break;
            case 4:
                String feedback = data.getString("FeedbackContentKey");

                // Feedback reached without a prior invite broadcast is sent with the type
                // "RateApp".
                if (TextUtils.isEmpty(feedbackType)) {
                    feedbackType = "RateApp";
                }
                CommonUtils.logDebug(">>>>> Feedback: " + feedback);
                CommonUtils.logDebug(">>>>> Type: " + feedbackType);

                Toast.makeText(getApplicationContext(), R.string.title_popup_thank, Toast.LENGTH_LONG).show();
                new FeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedback, feedbackType);
                // Clearing the type means a later invite needs a new broadcast, since onResume
                // requires a non-empty type.
                feedbackType = null;
                break;
            case 3:
                Analytics.getInstance().logEvent("JumpToRateStore", 1);
                AccountManager.getInstance().saveFlag("rate_app_key", true);
                openStorePage(getPackageName());
                break;
        }
    }

    /**
     * Tries the store app first and falls back to the web page when nothing handles market://.
     */
    public void openStorePage(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Dismisses whatever rate dialog is showing, whichever type reported the dismissal.
     */
    @Override
    public void onDialogDismissed(int type) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Called from onCreate after the window flags are set and before the toolbar lookup, so it
     * must set the content view.
     */
    protected abstract void setupContent(Bundle savedInstanceState);

    protected void replaceFragment(Class<? extends Fragment> fragmentClass, String fragmentKey) {
        replaceFragmentWithId(fragmentClass, fragmentKey, "");
    }

    /**
     * The fragment is created by reflection, so it needs a public no-argument constructor. An
     * empty id adds no arguments. The title, menu icon and analytics update only after a
     * successful commit, because any exception jumps to the log and skips them.
     */
    public void replaceFragmentWithId(Class<? extends Fragment> fragmentClass, String fragmentKey, String collectionId) {
        try {
            Fragment fragment = fragmentClass.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerList, fragment);
            if (!TextUtils.isEmpty(collectionId)) {
                Bundle bundle = new Bundle();
                bundle.putString("collection_id_key", collectionId);
                // Arguments are attached before commit, while the fragment is not yet added, so
                // the fragment sees them when it is created.
                fragment.setArguments(bundle);
            }
            // Each replacement is pushed on the back stack under the fragment's canonical class
            // name, so back returns to the previous list.
            transaction.addToBackStack(fragmentClass.getCanonicalName());
            transaction.commit();

            updateTitle(fragmentKey);
            updateMenuIcon(fragmentKey);
            trackScreen(fragmentKey);

        } catch (Exception exception) {
            CommonUtils.logError(exception, "Exception");
        }
    }

    /**
     * Home and collection are replaced again even when already current if
     * CollectionRingtoneFragment.collectionSelected is set; profile and more-apps only replace
     * when a different tab was current. The menu icon, footer look and currentFooterId are updated
     * in every case, even when nothing is replaced.
     */
    protected void onFooterSelected(int id) {
        if (id == R.id.footer_home) {
            if (currentFooterId != R.id.footer_home || CollectionRingtoneFragment.collectionSelected) {
                // Only the home tab clears the shared flag; the collection tab leaves it for the
                // collection screen to manage.
                CollectionRingtoneFragment.collectionSelected = false;
                replaceFragment(HomeRingtoneFragment.class, "key_to_home_fragment");
                updateSearchIcon(View.VISIBLE, false);
            }
        } else if (id == R.id.footer_collection) {
            if (currentFooterId != R.id.footer_collection || CollectionRingtoneFragment.collectionSelected) {
                replaceFragment(CollectionRingtoneFragment.class, "key_to_collection_fragment");
                updateSearchIcon(View.VISIBLE, true);
            }
        } else if (id == R.id.footer_profile && currentFooterId != id) {

            replaceFragment(UserProfileFragment.class, "key_to_user_fragment");
            updateSearchIcon(View.INVISIBLE, false);
        } else if (id == R.id.footer_moreapp && currentFooterId != id) {
            replaceFragment(MoreAppsFragment.class, "key_to_moreapp_fragment");
            updateSearchIcon(View.INVISIBLE, false);
        }

        showMenuIcon(true);
        updateFooter(id);
        currentFooterId = id;
    }

    /**
     * Stops the preview and clears both the interstitial and app-open flags, so leaving by back
     * does not make onStop or onRestart flag or show an ad.
     */
    @Override
    public void onBackPressed() {
        RingtonePlayer.getInstance().stop();
        getMainApp().setInterstitialActive(false);
        AccountManager.getInstance().setFlag("showAppOpenAds", false);
        super.onBackPressed();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation and full-screen flags are set before setupContent inflates the layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setupContent(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.top_toolbar);
        // Layouts without a toolbar skip the drawer setup, leaving drawerLayout null, which
        // closeDrawer treats as a closed drawer.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            drawerLayout = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
            drawerLayout.addDrawerListener(toggle);
            // The indicator is disabled, so the toolbar shows no drawer icon while the toggle
            // still tracks the drawer's state.
            toggle.setDrawerIndicatorEnabled(false);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setItemIconTintList(null);

            SwitchCompat switchShowNotify = navigationView.findViewById(R.id.switch_show_notification);
            TextView textNotify = navigationView.findViewById(R.id.txt_menu_show_notify);

            // The switch and its label start from the stored setting so they match what was saved
            // last.
            switchShowNotify.setChecked(AccountManager.getInstance().isNotifyEnabled());
            updateNotifyText(getApplicationContext(), AccountManager.getInstance().isNotifyEnabled(), textNotify);

            switchShowNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    AccountManager accountManager = AccountManager.getInstance();
                    if (checked) {
                        accountManager.setNotifyEnabled(true);
                        textNotify.setTypeface(CommonUtils.getOnTypeface(getApplicationContext()));
                    } else {
                        accountManager.setNotifyEnabled(false);
                        textNotify.setTypeface(CommonUtils.getOffTypeface(getApplicationContext()));
                    }

                    // Persists the choice above, then refreshes the label text and typeface from
                    // the new state.
                    updateNotifyText(getApplicationContext(), checked, textNotify);
                }
            });

            final TextView emailText = navigationView.findViewById(R.id.contact_email);
            navigationView.findViewById(R.id.layout_menu_email).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The visible label is reused as the address: the "Email:" prefix is removed
                    // and surrounding spaces trimmed.
                    String to = emailText.getText().toString().replace("Email:", "").trim();
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Send request email");
                    intent.putExtra(Intent.EXTRA_TEXT, "Hello, ");
                    try {
                        // A chooser is shown; when starting it throws, the user gets a short toast
                        // instead of a crash.
                        startActivity(Intent.createChooser(intent, "Send mail..."));
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Register receiver for approval sent from a dialog.
        dialogApprovedReceiver = new DialogApprovedReceiver();
        registerAppReceiver(dialogApprovedReceiver, new IntentFilter("CloseDetailActivity"));

        // Register receiver reset ringtone confirm dialog pop-up approved.
        resetReceiver = new ResetRingtoneReceiver();
        registerAppReceiver(resetReceiver, new IntentFilter("confirmResetRingtone"));

        // Register receiver ask permission writing settings after showing dialog explain need permissions.
        permissionReceiver = new PermissionResultReceiver();
        // This receiver listens on the same action as dialogApprovedReceiver, so every
        // "CloseDetailActivity" broadcast reaches both. DialogApprovedReceiver acts only when
        // SendFrom is "Dialog". This one acts only when SendFrom matches the
        // DialogPermissionConfirm class name and a reset is pending.
        registerAppReceiver(permissionReceiver, new IntentFilter("CloseDetailActivity"));

        // Install the crash handler once, wrapping the current default handler.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(defaultHandler instanceof CrashRestartHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(defaultHandler));
        }

        // Start and detail screens never receive invite broadcasts, so feedbackReceiver stays null
        // there and onDestroy skips it.
        if (!(this instanceof StartActivity) && !(this instanceof DetailActivity)) {
            feedbackReceiver = new FeedbackReceiver();
            registerAppReceiver(feedbackReceiver, new IntentFilter("ShowDialogInviteReceiver"));
        }

        CommonUtils.setupApp(this);

        // The shared app-open ad manager comes from the application singleton; onRestart uses it.
        appOpenAdManager = MainApplication.getInstance().getAppOpenAdManager();
    }

    /**
     * The six arrays are parallel: index i holds the footer view, its icon view, idle background,
     * selected colour, idle icon and active icon of one tab. The selected tab gets the colour,
     * active icon and weight 1.4; the others get idle assets and 0.9, each with its own animation.
     */
    protected void updateFooter(int id) {
        int[] footer_ids = {R.id.footer_home, R.id.footer_collection, R.id.footer_profile, R.id.footer_moreapp};
        int[] footer_id_icons = {R.id.icon_home_action, R.id.icon_collection_action, R.id.icon_profile_action, R.id.icon_more_app_action};
        int[] footer_bg = {R.drawable.bg_footer_home, R.drawable.bg_footer_collection, R.drawable.bg_footer_profile, R.drawable.bg_footer_moreapp};
        int[] footer_color = {R.color.color_home, R.color.color_collection, R.color.color_profile, R.color.color_moreapp};
        int[] footer_icon = {R.drawable.home, R.drawable.collection, R.drawable.profile, R.drawable.moreapp};
        int[] footer_active_icon = {R.drawable.icon_home_active, R.drawable.icon_collection_active, R.drawable.icon_profile_active, R.drawable.icon_more_app_active};

        for (int i = 0; i < footer_ids.length; i++) {
            int idFooter = footer_ids[i];
            int idIcon = footer_id_icons[i];
            int colorFooter = footer_color[i];
            int bgFooter = footer_bg[i];
            int iconFooter = footer_icon[i];
            int iconActiveFooter = footer_active_icon[i];

            RelativeLayout footerLayout = findViewById(idFooter);
            ImageView footerIcon = footerLayout.findViewById(idIcon);
            if (footerLayout != null) {
                // Each tab's click listener is set on every call, routing taps to this activity's
                // onClick.
                footerLayout.setOnClickListener(this);
                if (id == idFooter) {
                    footerLayout.setBackgroundResource(colorFooter);
                    footerIcon.setImageResource(iconActiveFooter);
                    setFooterWeight(footerLayout, 1.4f);
                    footerLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_button_footer));
                } else {
                    footerLayout.setBackgroundResource(bgFooter);
                    footerIcon.setImageResource(iconFooter);
                    setFooterWeight(footerLayout, 0.9f);
                    footerLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_zoomin_button_footer));
                }
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The footer row's weight sum is reset to 4 each time before one tab's weight is changed.
     */
    private void setFooterWeight(RelativeLayout footerLayout, float weight) {
        LinearLayout footerAll = findViewById(R.id.footer_action);
        footerAll.setWeightSum(4);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
        layoutParams.weight = weight;
        footerLayout.setLayoutParams(layoutParams);
    }

    /**
     * Each receiver is unregistered only if it was registered, then nulled so the work is not
     * repeated. The pending invite post is removed so it cannot run after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (dialogApprovedReceiver != null) {
            unregisterReceiver(dialogApprovedReceiver);
            dialogApprovedReceiver = null;
        }

        if (resetReceiver != null) {
            unregisterReceiver(resetReceiver);
            resetReceiver = null;
        }

        if (permissionReceiver != null) {
            unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }

        if (feedbackReceiver != null) {
            unregisterReceiver(feedbackReceiver);
            feedbackReceiver = null;
        }

        RingtonePlayer.getInstance().stop();
        handler.removeCallbacks(showInviteRunnable);

        super.onDestroy();
    }

    /**
     * Pauses both the ringtone preview and the playback service whenever the screen loses focus.
     */
    @Override
    protected void onPause() {
        RingtonePlayer.getInstance().pause();
        PlaybackService.getInstance().pausePlayback();
        super.onPause();
    }

    /**
     * The menu icon and back button are shown one at a time: showing one hides the other.
     */
    public void showMenuIcon(boolean show) {
        if (show) {
            findViewById(R.id.icon_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_top_icon_back).setVisibility(View.GONE);
        } else {
            findViewById(R.id.icon_menu).setVisibility(View.GONE);
            findViewById(R.id.layout_top_icon_back).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only above API 22, where write-settings access is a separate grant. Returns true when
     * write access or storage permission is missing and the explanation screen was launched, so
     * the caller must stop and wait; on older versions it returns false.
     */
    protected boolean checkWriteSettings() {
        boolean needOpen = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!Settings.System.canWrite(this) || !hasStoragePermissions(this)) {
                needOpen = true;
            }

            if (needOpen) {
                Intent intent = new Intent(this, DialogPermissionConfirm.class);
                startActivity(intent);
            }
        }

        return needOpen;
    }

    /**
     * The app-open flag is cleared because the system permission prompt can stop this activity,
     * and onRestart would otherwise show an ad on return. Only a denied first result for code 111
     * is reported to the user.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AccountManager.getInstance().setFlag("showAppOpenAds", false);
        if (requestCode == 111 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visibility is applied to the whole search layout, while activeColor picks the collection
     * or default image and background.
     */
    public void updateSearchIcon(int visibility, boolean activeColor) {
        View searchLayout = findViewById(R.id.layout_topbar_icon_search);
        ImageView searchIcon = findViewById(R.id.button_search_top);
        searchLayout.setVisibility(visibility);

        if (activeColor) {
            searchIcon.setImageResource(R.drawable.img_search_collection);
            searchLayout.setBackgroundResource(R.drawable.bg_img_search_collection);
        } else {
            searchIcon.setImageResource(R.drawable.img_search);
            searchLayout.setBackgroundResource(R.drawable.bg_img_search);
        }
    }

    /**
     * The four fragment keys map to a fixed title and colour; any other text is shown as given in
     * the collection colour.
     */
    public void updateTitle(String title) {
        TextView nameTitle = findViewById(R.id.name_title);
        int color;
        if (title.equals("key_to_home_fragment")) {
            nameTitle.setText(R.string.app_name);
            color = getColorCompat(R.color.color_home);
        } else if (title.equals("key_to_collection_fragment")) {
            nameTitle.setText(R.string.title_collection);
            color = getColorCompat(R.color.color_collection);
        } else if (title.equals("key_to_user_fragment")) {
            nameTitle.setText(R.string.personal);
            color = getColorCompat(R.color.color_profile);
        } else if (title.equals("key_to_moreapp_fragment")) {
            nameTitle.setText(R.string.more_apps);
            color = getColorCompat(R.color.color_moreapp);
        } else if (title == null) {
            return;
        } else {
            nameTitle.setText(title);
            color = getColorCompat(R.color.color_collection);
        }

        nameTitle.setTextColor(color);
    }

    /**
     * Unlike updateSearchIcon, the visibility is applied to the icon only; the surrounding
     * layout's visibility is left to showMenuIcon.
     */
    public void updateBackIcon(int visibility, boolean activeColor) {
        View backLayout = findViewById(R.id.layout_top_icon_back);
        ImageView backIcon = findViewById(R.id.icon_back);
        backIcon.setVisibility(visibility);

        if (activeColor) {
            backIcon.setImageResource(R.drawable.img_back_collection);
            backLayout.setBackgroundResource(R.drawable.bg_icon_back_collection);
        } else {
            backIcon.setImageResource(R.drawable.img_back);
            backLayout.setBackgroundResource(R.drawable.bg_icon_back);
        }
    }

    /**
     * Code 101 checks storage permissions first and then write-settings access.
     */
    protected boolean checkWritePermissions() {
        return checkPermissions(101);
    }

    /**
     * Asks for both contact permissions and write-settings access, with the explanation dialog
     * when either is missing.
     */
    protected boolean checkContactAccess(boolean showDialog) {
        return checkContactAccessWithWrite(showDialog, true);
    }

    /**
     * Below API 23 everything counts as granted. For example, code 101 without storage access
     * requests it under 111 and, if settings writing is also blocked, opens that screen too,
     * returning false; code 222 only checks settings writing; code 111 only checks storage.
     */
    protected boolean checkPermissions(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needOpenSettings = false;

            // Codes 101 and 111 need the storage permissions; 102 needs the contact permissions.
            if ((requestCode != 101 && requestCode != 111) || hasStoragePermissions(this)) {
                // Code 102 checks the contact permissions without the write-settings part, which
                // the later check handles.
                if (requestCode == 102 && !checkContactAccessWithWrite(false, false)) {
                    ActivityCompat.requestPermissions(this, contactPermissions, 102);
                    needOpenSettings = true;
                }
            } else {
                ActivityCompat.requestPermissions(this, storagePermissions, 111);
                needOpenSettings = true;
            }

            // Codes 101, 222 and 102 also need write-settings access, which is granted on a system
            // screen, not through a runtime request.
            if ((requestCode == 101 || requestCode == 222 || requestCode == 102) && !Settings.System.canWrite(this)) {
                openWriteSettings();
                needOpenSettings = true;
            }

            // True only when nothing had to be requested. Any pending storage or contact request
            // or settings screen makes the caller stop and wait for the user.
            return !needOpenSettings;

        } else {
            return true;
        }
    }

    /**
     * Opens the system write-settings page for this package under request code 222; failures are
     * logged and the caller still sees false from checkPermissions.
     */
    protected void openWriteSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 222);
        } catch (Exception e) {
            CommonUtils.logError(e);
        }
    }

    /**
     * Returns true below API 23. On newer versions contact permissions are checked, then
     * write-settings access when asked; showDialog launches the contact explanation screen when
     * access is missing.
     */
    protected boolean checkContactAccessWithWrite(boolean showDialog, boolean checkWritePermission) {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = hasPermissions(this, contactPermissions);
            if (allowed && checkWritePermission) {
                allowed = Settings.System.canWrite(this);
            }

            if (showDialog && !allowed) {
                Intent intent = new Intent(this, DialogContactPermissionConfirm.class);
                startActivity(intent);
            }
        }

        return allowed;
    }

    protected boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, storagePermissions);
    }

    /**
     * A null context or a version below API 23 counts as granted. A refused MODIFY_AUDIO_SETTINGS
     * is ignored, so { WRITE_EXTERNAL_STORAGE granted, MODIFY_AUDIO_SETTINGS refused } still
     * returns true.
     */
    protected boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (String permission : permissions) {
                int granted = ActivityCompat.checkSelfPermission(context, permission);
                if (granted != PackageManager.PERMISSION_GRANTED && !permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the keep-screen-on flag only when the user enabled it; clearKeepScreenOn removes it
     * under the same condition.
     */
    @SuppressLint("WrongConstant")
    public void keepScreenOn() {
        if (AccountManager.getInstance().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void clearKeepScreenOn() {
        if (AccountManager.getInstance().isKeepScreenOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Each field names a stored key and selects the ringtone kind: "defaultNotificationURI" and
     * "defaultAlarmURI" map to notification and alarm, any other name to the phone ringtone. A
     * stored URI wins over the system default, so an empty stored alarm value sets
     * DEFAULT_ALARM_ALERT_URI.
     */
    protected void resetDefaultRingtones(String... fields) {

        // When the explanation screen had to be launched, the reset is only marked pending and
        // nothing is changed yet.
        if (checkWriteSettings()) {
            writeSettingsPending = true;
            return;
        }

        int msgId = R.string.reset_ringtone_success;

        for (String field : fields) {
            try {
                int type = RingtoneManager.TYPE_RINGTONE;
                Uri defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI;

                if (field.equals("defaultNotificationURI")) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    defaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                } else if (field.equals("defaultAlarmURI")) {
                    type = RingtoneManager.TYPE_ALARM;
                    defaultRingtoneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                }

                String uriStr = AccountManager.getInstance().getStringValue(field, "");
                if (!TextUtils.isEmpty(uriStr)) {
                    defaultRingtoneUri = Uri.parse(uriStr);
                }

                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type, defaultRingtoneUri);
                Analytics.getInstance().logEvent("ResetRingtone", 1);
            } catch (Exception e) {
                CommonUtils.logError(e);

                // A SecurityException stops the loop and reports a denial; other errors are
                // logged, the loop continues, and the success message is still shown.
                if (e instanceof SecurityException) {
                    msgId = R.string.permission_denied;
                    break;
                }
            }
        }

        showToast(msgId, Toast.LENGTH_LONG);
    }

    /**
     * Every menu choice closes the drawer afterwards, including ones that match no branch.
     */
    protected void onMenuItemSelected(int menuItemId) {
        if (menuItemId == R.id.menu_request) {

            Analytics.getInstance().logEvent("RequestNewRingtone", 1);
            openRequestRingtone();

        } else {
            Intent intent;
            if (menuItemId == R.id.menu_reset) {
                // Raising the flag before the confirmation screen lets PermissionResultReceiver
                // act on the permission answer that may follow.
                resetPending = true;

                Analytics.getInstance().logEvent("ResetRingtone", 1);
                intent = new Intent(this, DialogConfirmResetRingtone.class);
                startActivity(intent);

            } else if (menuItemId == R.id.menu_policy) {

                Analytics.getInstance().logEvent("Policy", 1);
                intent = new Intent(this, PolicyActivity.class);
                intent.putExtra("key_policy", "key_policy");
                startActivity(intent);

            } else if (menuItemId == R.id.menu_faq) {

                Analytics.getInstance().logEvent("FAQ", 1);
                intent = new Intent(this, PolicyActivity.class);
                intent.putExtra("key_policy", "key_faq");
                startActivity(intent);

            } else if (menuItemId == R.id.menu_share) {

                Analytics.getInstance().logEvent("ShareApplication", 1);
                CommonUtils.shareApp(this);
            }
        }

        closeDrawer();
    }

    protected boolean closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marking the interstitial active lets onStop flag an app-open ad if the app is then sent
        // to the background.
        getMainApp().setInterstitialActive(true);
        getMainApp().setDelayActive(true);
        PlaybackService.getInstance().resumePlayback();

        // The invite is offered only after FeedbackReceiver stored a type and marked an invite
        // pending, when the app is unrated and no invite has been shown. Clearing the pending mark
        // and marking it shown makes it fire once. The 500 ms post is removed in onDestroy.
        if (!AccountManager.getInstance().isFlagSet("rate_app_key") && !getMainApp().isInviteShown()
                && getMainApp().isInvitePending() && !TextUtils.isEmpty(feedbackType)) {
            getMainApp().setInvitePending(false);
            getMainApp().setInviteShown(true);
            handler.postDelayed(showInviteRunnable, 500L);
        }
    }

    /**
     * Falls back to the application singleton when the activity has no application object.
     */
    protected MainApplication getMainApp() {
        MainApplication mainApp = (MainApplication) getApplication();

        if (mainApp == null) {
            return MainApplication.getInstance();
        }

        return mainApp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Exactly four pointers set the shared flag; nothing here clears it.
        if (event.getPointerCount() == 4) {
            CommonUtils.fourFingerTouched = true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * currentFooterId is set first, so a later tap on the collection tab replaces the list only
     * when collectionSelected is set.
     */
    public void openCollection(String collectionId) {
        currentFooterId = R.id.footer_collection;
        replaceFragmentWithId(CollectionRingtoneFragment.class, "key_to_collection_fragment", collectionId);
        updateFooter(R.id.footer_collection);
    }

    public void setAnimAlarmRotate(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_alarm_rotate));
    }

    public void setAnimScale(View view) {
        view.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fake_call_scale));
    }

    /**
     * Shows an app-open ad only when ads are allowed and onStop left the flag set, then clears it
     * so the ad is shown once per return.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        boolean showOpenAds = AccountManager.getInstance().isFlagSet("showAppOpenAds");
        if (AccountManager.getInstance().isAdAllowed() && showOpenAds) {
            appOpenAdManager.showAdIfAvailable();
            AccountManager.getInstance().setFlag("showAppOpenAds", false);
        }
    }

    /**
     * The flag is set only when no process of this app is in the foreground and the interstitial
     * is active; back presses and reset answers clear that state first.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (!isAppInForeground() && getMainApp().isInterstitialActive() ) {
                AccountManager.getInstance().setFlag("showAppOpenAds", true);
        }
    }
}
