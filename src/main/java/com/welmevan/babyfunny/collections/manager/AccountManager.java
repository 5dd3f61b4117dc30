package com.welmevan.babyfunny.collections.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmevan.babyfunny.collections.network.ApiClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings: one SharedPreferences store behind every name below. Values keep their
 * types (a Boolean is stored as a boolean, a Long as a long, an Integer as an int), so each key is
 * read back with the reader of its type.
 */
public class AccountManager {

    private static final String PREFS_NAME = "account_settings";
    private static AccountManager instance;

    private final SharedPreferences prefs;

    private AccountManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Must run before getInstance(); MainApplication calls it first in onCreate.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        instance = new AccountManager(app != null ? app : context);
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * The same instance as getInstance(), made here if init has not run yet.
     */
    public static AccountManager from(Context context) {
        if (instance == null) init(context);
        return instance;
    }

    // Writers: all the same, each stores one value with its type. A null value removes the key.

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public void save(String key, Boolean value) {
        put(key, value);
    }

    public void putBoolean(String key, Boolean value) {
        put(key, value);
    }

    public void putValue(String key, Object value) {
        put(key, value);
    }

    public void setFlag(String key, boolean value) {
        put(key, value);
    }

    public void saveFlag(String key, boolean value) {
        put(key, value);
    }

    public void putStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    // Readers

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public boolean isFlagSet(String key) {
        return getBoolean(key, false);
    }

    public boolean isEnabled(String key) {
        return getBoolean(key, false);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public String getStringValue(String key, String defValue) {
        return getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * A copy that the caller may change and put back; empty, never null, when nothing is stored.
     */
    public Set<String> getStringSet(String key) {
        return new HashSet<>(prefs.getStringSet(key, Collections.<String>emptySet()));
    }

    // Typed settings

    /**
     * Shares "setting_country" with the URL lookup in MainApplication and with CountryException.
     */
    public void setCountryCode(String countryCode) {
        put("setting_country", countryCode);
    }

    public String getCountryCode() {
        return getString("setting_country", "OT");
    }

    public boolean isFullDataEnabled() {
        return getBoolean("getfulldata", false);
    }

    /**
     * Values are read from the store on every call, so there is nothing to reload.
     */
    public void refresh() {
    }

    /**
     * The API base URL to use: the primary one once full data is on, the backup one before.
     */
    public String getServer() {
        return isFullDataEnabled() ? ApiClient.primaryBaseUrl : ApiClient.backupBaseUrl;
    }

    public boolean isNotifyEnabled() {
        return getBoolean("setting_notify", true);
    }

    public void setNotifyEnabled(boolean enabled) {
        put("setting_notify", enabled);
    }

    public boolean isKeepScreenOn() {
        return getBoolean("keep_screen_on", true);
    }

    public boolean isAdAllowed() {
        return getBoolean("allow_ads", true);
    }

    /**
     * "admob_validate" makes an AdMob failure hide the banner at once.
     */
    public String getAdmobAdsValidation() {
        return getString("admob_ads_validation", "");
    }

    public boolean allowAppLovinAds() {
        return getBoolean("allow_applovin_ads", true);
    }

    public boolean allowAdaptiveBannerAds() {
        return getBoolean("allow_adaptive_banner", false);
    }

    /**
     * Nothing in the app sets this flag (there is no purchase code), so it stays false.
     */
    public boolean isPremium() {
        return getBoolean("is_premium", false);
    }

    public boolean isBackAdEnabled() {
        return getBoolean("back_ads_enabled", true);
    }

    public void increaseDownloadCount() {
        put("download_count", getInt("download_count", 0) + 1);
    }

    public boolean shouldShowAds() {
        return getBoolean("show_ads", true);
    }

    public boolean isCrashReportEnabled() {
        return getBoolean("crash_report", true);
    }

    public boolean isPlayOnWorkerThread() {
        return getBoolean("play_on_worker_thread", false);
    }
}
