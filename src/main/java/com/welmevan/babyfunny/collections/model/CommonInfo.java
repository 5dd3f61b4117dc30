/*
 * Holds the "common" fields of the config. Gson fills them by name, or newCommonInfo builds a
 * fallback from stored settings. Fields left unset stay false, 0 or null, and null reads back as
 * "". setServer is the only setter, so server is the only field that can change after building.
 */
package com.welmevan.babyfunny.collections.model;

import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.network.ApiClient;

/**
 * The "common" object of the config. String getters never return null, so callers only need
 * isEmpty().
 */
public class CommonInfo {
    private String countryCodeURL;
    private String delayCountries;
    private boolean activeServer;
    private String ifbCountries;
    private String server;
    private long lastUpdate;
    private boolean supportS3Default;
    private String originStoragePattern;
    private String urlStorageFailed;
    private String delayConfig;
    private String endpointMnt;
    private boolean supportMnt;

    /**
     * The config used when no source answered: the stored update time, Mnt endpoint and server,
     * and ApiClient's country lookup. It is not an active server.
     */
    public static CommonInfo newCommonInfo(AccountManager accountManager) {
        // Fields not set below keep their defaults, so isActiveServer and isSupportMnt are false
        // and getters such as getDelayConfig return "".
        CommonInfo info = new CommonInfo();
        info.countryCodeURL = ApiClient.countryCodeUrl;
        // Gives 0 when no update time has been stored.
        info.lastUpdate = accountManager.getLong("setting_last_update", 0L);
        info.endpointMnt = accountManager.getString("endpoint_key", "");
        // This is the primary api/ base when "getfulldata" is on and the backup api-min/ base
        // otherwise.
        info.server = accountManager.getServer();
        return info;
    }

    /**
     * Applied on each read rather than on write, so fields may hold null; setServer(null) still
     * reads back as "".
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getCountryCodeURL() {
        return orEmpty(countryCodeURL);
    }

    public String getDelayCountries() {
        return orEmpty(delayCountries);
    }

    public boolean isActiveServer() {
        return activeServer;
    }

    public String getIfbCountries() {
        return orEmpty(ifbCountries);
    }

    public String getServer() {
        return orEmpty(server);
    }

    /**
     * An empty server passed on through ApiClient.updateConfig leaves ApiClient's current base URL
     * unchanged.
     */
    public void setServer(String server) {
        this.server = server;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public boolean isSupportS3Default() {
        return supportS3Default;
    }

    public String getOriginStoragePattern() {
        return orEmpty(originStoragePattern);
    }

    public String getUrlStorageFailed() {
        return orEmpty(urlStorageFailed);
    }

    public String getDelayConfig() {
        return orEmpty(delayConfig);
    }

    public String getEndpointMnt() {
        return orEmpty(endpointMnt);
    }

    public boolean isSupportMnt() {
        return supportMnt;
    }
}
