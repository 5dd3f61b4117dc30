package com.welmevan.babyfunny.collections.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.enums.RingtoneType;
import com.welmevan.babyfunny.collections.event.PermissionDeniedListener;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.CommonInfo;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.network.ApiClient;
import com.welmevan.babyfunny.collections.network.RingtoneRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared helpers: logging, favourites, downloads, the action count and the list caches.
 */
public class CommonUtils {

    private static final String TAG = "Ringtone";
    private static final String FAVORITES_KEY = "favorite_ringtones";
    private static final String DOWNLOADS_KEY = "cached_data_down";
    private static final String ACTION_COUNT_KEY = "action_count";

    /**
     * The config in use, set by MainApplication once it is loaded.
     */
    public static CommonInfo commonInfo;
    /**
     * Ringtones from the server; cleared when the server changes.
     */
    public static List<Ringtone> cachedData;
    /**
     * Downloaded ringtones ("cached_data_down"), by index; cleared when a download is added or
     * deleted.
     */
    public static List<Ringtone> cachedDownloads;
    /**
     * The home list: the default ringtones, then the server's, each replaced by its downloaded
     * copy when there is one; cleared when a download is deleted.
     */
    public static List<Ringtone> cachedRingtones;
    public static boolean fourFingerTouched = false;
    public static DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());

    /**
     * Sets the time and date formats for the current locale. The context is not needed, so null
     * is fine.
     */
    public static void init(Context context) {
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dateFormat = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
    }

    // Logging: every variant ends in one Log call.

    private static void write(int priority, String message, Throwable e) {
        Log.println(priority, TAG, e == null ? String.valueOf(message)
                : message + "\n" + Log.getStackTraceString(e));
    }

    public static void logError(Throwable e) {
        write(Log.ERROR, "", e);
    }

    public static void logError(Throwable e, String message) {
        write(Log.ERROR, message, e);
    }

    public static void logError(Throwable e, String tag, String message) {
        write(Log.ERROR, tag + ": " + message, e);
    }

    public static void logErrorMessage(Throwable e, String message) {
        logError(e, message);
    }

    public static void logErrorWithTag(Throwable e, String tag, String message) {
        logError(e, tag, message);
    }

    public static void logException(Throwable e) {
        logError(e);
    }

    public static void logException(Throwable e, String message) {
        logError(e, message);
    }

    public static void logFeatureException(Throwable e, String feature, String message) {
        logError(e, feature, message);
    }

    public static void logDebug(String message) {
        write(Log.DEBUG, message, null);
    }

    public static void log(String message) {
        logDebug(message);
    }

    // Small helpers

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * The Remote Config key is the plain key.
     */
    public static String getConfigKey(Context context, String key) {
        return key;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The volume keys of every screen control the media stream the ringtones play on.
     */
    public static void setupApp(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public static Typeface getOnTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getOffTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getRegularFont(Context context) {
        return Typeface.DEFAULT;
    }

    /**
     * Stores the first-open time and the system's current default sounds, which
     * BaseActivity.resetDefaultRingtones restores.
     */
    public static void onFirstOpen(Context context) {
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.put("FirstOpenTime", System.currentTimeMillis());
        saveDefaultUri(context, RingtoneManager.TYPE_RINGTONE, "defaultRingtoneURI");
        saveDefaultUri(context, RingtoneManager.TYPE_NOTIFICATION, "defaultNotificationURI");
        saveDefaultUri(context, RingtoneManager.TYPE_ALARM, "defaultAlarmURI");
    }

    private static void saveDefaultUri(Context context, int type, String key) {
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            if (uri != null) AccountManager.getInstance().put(key, uri.toString());
        } catch (Exception e) {
            logError(e, "onFirstOpen");
        }
    }

    /**
     * Opens a send chooser with the app's store link.
     */
    public static void shareApp(Context context) {
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.core_share_text, context.getString(R.string.app_name), link));
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.core_share_title));
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    // Favourites: a string set of Ringtone JSON in AccountManager.

    /**
     * Adds the ringtone to the favourites, or removes it if it is one. Returns true when it is a
     * favourite afterwards.
     */
    public static boolean toggleFavorite(Context context, Ringtone ringtone) {
        AccountManager accountManager = AccountManager.from(context);
        Set<String> stored = accountManager.getStringSet(FAVORITES_KEY);
        boolean removed = false;
        for (String json : new ArrayList<>(stored)) {
            if (ringtone.equals(parseRingtone(json))) {
                stored.remove(json);
                removed = true;
            }
        }
        if (!removed) stored.add(ringtone.toString());
        accountManager.putStringSet(FAVORITES_KEY, stored);
        return !removed;
    }

    public static boolean isFavorite(Context context, Ringtone ringtone) {
        return getFavorites(context).contains(ringtone);
    }

    public static List<Ringtone> getFavorites(Context context) {
        return readRingtones(AccountManager.from(context).getStringSet(FAVORITES_KEY));
    }

    // Downloads

    /**
     * The ringtone's audio as a local file: an online ringtone is downloaded from the server into
     * getFilesDir()/ringtones/<id>.mp3, an offline one is its stored file. Null on failure. It does
     * network work, so it runs off the main thread.
     */
    public static File getRingtoneFile(Context context, Ringtone ringtone, RingtoneType type) {
        try {
            if (!ringtone.isOnline()) {
                if (isEmpty(ringtone.getFile())) return null;
                File local = new File(ringtone.getFile());
                return local.exists() ? local : null;
            }
            File dir = new File(context.getFilesDir(), "ringtones");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File target = new File(dir, ringtone.getId() + ".mp3");
            String url = ApiClient.getInstance().getUrlResolver().resolve(ringtone.getUrl()).getUrl();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
                // A partly written file is not a ringtone.
                target.delete();
                throw e;
            } finally {
                connection.disconnect();
            }
            return target;
        } catch (Exception e) {
            logError(e, "getRingtoneFile");
            return null;
        }
    }

    /**
     * Deletes the downloaded file and its "cached_data_down" entry. The listener hears of a
     * SecurityException.
     */
    public static void deleteRingtoneFile(Context context, String path, PermissionDeniedListener listener) {
        if (isEmpty(path)) return;
        try {
            new File(path).delete();
            AccountManager accountManager = AccountManager.from(context);
            Set<String> downloads = accountManager.getStringSet(DOWNLOADS_KEY);
            for (String json : new ArrayList<>(downloads)) {
                Ringtone ringtone = parseRingtone(json);
                if (ringtone != null && path.equals(ringtone.getFile())) downloads.remove(json);
            }
            accountManager.putStringSet(DOWNLOADS_KEY, downloads);
        } catch (SecurityException e) {
            logError(e, "deleteRingtoneFile");
            if (listener != null) listener.onDenied();
        }
    }

    // Action count: what the user did in the detail screen, kept in AccountManager. An ad (the
    // question) is due when the count reaches the ad count on a multiple of 5.

    /**
     * Opening the detail screen counts as one action.
     */
    public static void onDetailOpened() {
        increaseActionCount();
    }

    /**
     * Coming back to the detail screen (from a dialog, a permission screen) counts as nothing.
     */
    public static void onDetailResumed() {
        logDebug("action count " + getActionCount());
    }

    public static void increaseActionCount() {
        AccountManager.getInstance().put(ACTION_COUNT_KEY, getActionCount() + 1);
    }

    public static int getActionCount() {
        return AccountManager.getInstance().getInt(ACTION_COUNT_KEY, 0);
    }

    /**
     * Called once the ad for this count is due: moves past the count so it is not due again.
     */
    public static void updateActionCount() {
        increaseActionCount();
    }

    // Caches

    /**
     * The delayed config changes what the server serves, so the server-based caches are dropped
     * and built again by the next loadDelayedData.
     */
    public static void applyDelayConfig() {
        if (commonInfo != null) logDebug("delay config " + commonInfo.getDelayConfig());
        cachedData = null;
        cachedRingtones = null;
    }

    /**
     * Fills the caches that are empty: the server's ringtones, the downloads and the home list.
     * It does network work, so it runs off the main thread; the list screens read the fields
     * afterwards.
     */
    public static synchronized void loadDelayedData() {
        AccountManager accountManager = AccountManager.getInstance();
        // Read into locals: the caches may be cleared from another thread meanwhile.
        // The home list is built from the other two, so it is built again when either is.
        boolean rebuild = cachedRingtones == null;
        List<Ringtone> server = cachedData;
        if (server == null) {
            server = RingtoneRepository.getTopRingtones();
            cachedData = server;
            rebuild = true;
        }
        List<Ringtone> downloads = cachedDownloads;
        if (downloads == null) {
            downloads = readRingtones(accountManager.getStringSet(DOWNLOADS_KEY));
            cachedDownloads = downloads;
            rebuild = true;
        }
        if (rebuild) {
            String defaultKey = commonInfo == null || commonInfo.isActiveServer()
                    ? "DEFAULT_ONLINE_CACHE_DATA" : "DEFAULT_ONLINE_MIN_CACHE_DATA";
            List<Ringtone> ringtones = readRingtones(accountManager.getStringSet(defaultKey));
            for (Ringtone ringtone : server) {
                if (!ringtones.contains(ringtone)) ringtones.add(ringtone);
            }
            for (int i = 0; i < ringtones.size(); i++) {
                int downloaded = downloads.indexOf(ringtones.get(i));
                if (downloaded >= 0) ringtones.set(i, downloads.get(downloaded));
            }
            cachedRingtones = ringtones;
        }
    }

    /**
     * The stored JSON entries as ringtones, by index; unreadable entries are left out.
     */
    public static List<Ringtone> readRingtones(Set<String> stored) {
        List<Ringtone> ringtones = new ArrayList<>();
        for (String json : stored) {
            Ringtone ringtone = parseRingtone(json);
            if (ringtone != null) ringtones.add(ringtone);
        }
        Collections.sort(ringtones, new Comparator<Ringtone>() {
            @Override
            public int compare(Ringtone a, Ringtone b) {
                return Integer.compare(a.getIndex(), b.getIndex());
            }
        });
        return ringtones;
    }

    private static Ringtone parseRingtone(String json) {
        try {
            return new Gson().fromJson(json, Ringtone.class);
        } catch (Exception e) {
            logError(e, "parseRingtone");
            return null;
        }
    }
}
