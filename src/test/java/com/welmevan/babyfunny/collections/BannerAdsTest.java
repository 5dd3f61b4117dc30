package com.welmevan.babyfunny.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.Ringtone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Banners and app-open ads with the ad stand-ins, which never fill.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void assertHidden(BannerAdActivity screen) {
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.layout_ad).getVisibility());
    }

    /**
     * Opens the policy screen without showing it, and runs what it posts (the stand-ins answer each
     * load with a posted failure), at most 50 tasks: a retry loop would never end.
     */
    private PolicyActivity openPolicy() {
        PolicyActivity screen = Robolectric.buildActivity(PolicyActivity.class,
                new Intent(app, PolicyActivity.class).putExtra("key_policy", "key_faq"))
                .create().start().postCreate(null).resume().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 50 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue("ad loads never end", looper.isIdle());
        assertHidden(screen);
        return screen;
    }

    @Test
    public void everyBannerScreenEndsWithItsAdAreaHidden() {
        openPolicy();
        // Shown in full (its player keeps posting), once the policy screen proved the loads end.
        Ringtone ringtone = Ringtone.newRingtone("1", "Baby Laugh", "audio/1.wav");
        DetailActivity.ringtoneList = new ArrayList<>(Collections.singletonList(ringtone));
        assertHidden(Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("KeyPositionRingtone", 0).putExtra("KeyRingtone", ringtone.toString())
                .putExtra("isPlay", false)).setup().get());
    }

    /**
     * The banner sources tried: the AppLovin views added, whether the AdMob banner was shown, and
     * the adaptive AdMob views added.
     */
    private static void assertTried(BannerAdActivity screen, String what, int appLovinViews, boolean admob, int adaptiveViews) {
        assertEquals(what, appLovinViews, ((ViewGroup) screen.findViewById(R.id.adViewContainer)).getChildCount());
        assertEquals(what, admob, screen.findViewById(R.id.layout_gms_ads).getVisibility() == View.VISIBLE);
        assertEquals(what, adaptiveViews, ((ViewGroup) screen.findViewById(R.id.adaptive_ad_view_banner)).getChildCount());
    }

    @Test
    public void bannerFallbackOrder() {
        AccountManager settings = AccountManager.getInstance();
        // AppLovin first, then AdMob once (AdMob's view stays shown inside the hidden area).
        assertTried(openPolicy(), "default", 1, true, 0);
        // Premium: AdMob first, then AppLovin, which hides the AdMob view.
        settings.put("is_premium", true);
        assertTried(openPolicy(), "premium", 1, false, 0);
        // A validated AdMob failure hides the area at once.
        settings.put("admob_ads_validation", "admob_validate");
        assertTried(openPolicy(), "validated", 0, true, 0);
        // Without AppLovin a non-premium user gets no banner at all.
        settings.put("is_premium", false);
        settings.put("allow_applovin_ads", false);
        assertTried(openPolicy(), "no AppLovin", 0, false, 0);
        // Adaptive AdMob as the fallback: it loads once the screen is shown.
        settings.put("allow_applovin_ads", true);
        settings.put("allow_adaptive_banner", true);
        PolicyActivity shown = Robolectric.buildActivity(PolicyActivity.class, new Intent(app, PolicyActivity.class)
                .putExtra("key_policy", "key_policy")).setup().get();
        assertHidden(shown);
        assertTried(shown, "adaptive", 1, false, 1);
    }

    @Test
    public void appOpenAdWithNothingLoadedShowsNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Leaving the app (another app in front) marks an app-open ad for the return.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.uid = app.getApplicationInfo().uid;
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        controller.pause().stop();
        assertTrue(AccountManager.getInstance().isFlagSet("showAppOpenAds"));
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();

        assertFalse(AccountManager.getInstance().isFlagSet("showAppOpenAds"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
