package com.welmevan.babyfunny.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.network.ApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The start-up sync against the stub server, then the rules it rests on, each driven through
 * MainApplication's config task (refreshConfig) with ApiClient's URLs pointed at server paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final MainApplication app = MainApplication.getInstance();
    private final String root = app.getString(R.string.server_url);
    private final AccountManager settings = AccountManager.getInstance();

    @After
    public void restore() {
        Locale.setDefault(Locale.US);
        ApiClient.init(root);
    }

    @Test
    public void startAndSync() throws Exception {
        Poll.synced();
        assertEquals("US", settings.getString("setting_country", null)); // the server's, for "en"
        // The config read: its update time (the newest ringtone's day) and Mnt endpoint stored
        assertEquals(1717545600000L, settings.getLong("setting_last_update", 0));
        assertEquals(root + "mnt", settings.getString("endpoint_key", null));
        List<Ringtone> defaults = stored("DEFAULT_ONLINE_CACHE_DATA");
        assertEquals("Rattle Shake", defaults.get(0).getName()); // the default data's order
        assertEquals("UpdateListView", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(settings.getString("collection_cache_data", "").contains("\"name\":\"Lullabies\""));
    }

    @Test
    public void countryResolution() throws Exception {
        Poll.synced();
        Locale.setDefault(new Locale("vi"));
        refresh(); // a stored country is kept: only "OT" is looked up
        assertEquals("US", settings.getCountryCode());
        settings.put("setting_country", null);
        ApiClient.countryCodeUrl = root + "config"; // a reply that is not two letters is ignored
        refresh(); // and the config's own lookup URL answers
        assertEquals("VN", settings.getString("setting_country", null));
        settings.put("setting_country", null);
        Locale.setDefault(new Locale("ar")); // the server knows no country for "ar"
        refresh();
        assertEquals("SA", settings.getCountryCode()); // locale detection
        settings.put("setting_country", null);
        Locale.setDefault(new Locale("xx"));
        refresh();
        assertNull(settings.getString("setting_country", null));
    }

    @Test
    public void configFallbackAndRegions() throws Exception {
        Poll.synced();
        settings.put("setting_country", "FR");
        refresh(); // the main config wins; its data is not newer, so nothing is reloaded
        assertEquals(root + "configstorage/us-west-2/", ApiClient.originStoragePattern);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        ApiClient.configUrl = root + "none"; // then the regional storage
        refresh();
        assertEquals(root + "configstorageeu/eu-west-2/", ApiClient.originStoragePattern);
        settings.put("setting_country", "TH");
        refresh();
        assertEquals(root + "configstorageasia/ap-southeast-1/", ApiClient.originStoragePattern);
        settings.put("setting_country", "US");
        refresh();
        assertEquals(root + "configstorage/us-west-2/", ApiClient.originStoragePattern);
    }

    @Test
    public void noConfigGivesInactiveDefaults() throws Exception {
        Poll.synced();
        settings.put("setting_last_update", null);
        ApiClient.configUrl = ApiClient.regionalConfigUrl = root + "none";
        refresh(); // Remote Config has nothing either
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("RequestAllConfigFailed = 1")));
        assertFalse(CommonUtils.commonInfo.isActiveServer());
        // An inactive server's defaults go under their own key, without an update time
        List<Ringtone> defaults = stored("DEFAULT_ONLINE_MIN_CACHE_DATA");
        assertEquals("Rattle Shake", defaults.get(0).getName());
        assertEquals(0, settings.getLong("setting_last_update", 0));
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    private void refresh() throws Exception {
        Method refresh = MainApplication.class.getDeclaredMethod("refreshConfig", MainApplication.class);
        refresh.setAccessible(true);
        refresh.invoke(null, app);
    }

    /**
     * The stored default ringtones by index, checked to be numbered from 1000 on.
     */
    private List<Ringtone> stored(String key) {
        List<Ringtone> ringtones = new ArrayList<>();
        for (String json : settings.getStringSet(key)) ringtones.add(new Gson().fromJson(json, Ringtone.class));
        ringtones.sort((a, b) -> a.getIndex() - b.getIndex());
        assertEquals(12, ringtones.size());
        for (int i = 0; i < ringtones.size(); i++) assertEquals(1000 + i, ringtones.get(i).getIndex());
        return ringtones;
    }
}
