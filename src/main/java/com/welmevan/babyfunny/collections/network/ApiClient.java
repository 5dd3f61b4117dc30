package com.welmevan.babyfunny.collections.network;

import android.text.TextUtils;

import com.welmevan.babyfunny.collections.MainApplication;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.model.CommonInfo;

import java.util.Locale;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The server's URLs and the Retrofit service. Every URL is derived from the string resource
 * server_url, read when the class is first used (MainApplication must exist by then).
 */
public class ApiClient {
    public static String countryCodeUrl;
    public static String configUrl;
    public static String regionalConfigUrl;
    public static String defaultDataUrl;
    public static String originStoragePattern;
    public static String urlStorageFailed;
    public static String baseUrl;
    public static String primaryBaseUrl;
    public static String backupBaseUrl;

    // Language sent with requests whose answer depends on it (keywords); updateConfig sets it
    static String language = Locale.getDefault().getLanguage();

    private static ApiClient instance;

    private final UrlResolver urlResolver = new UrlResolver();
    private volatile RingtoneService service;

    static {
        MainApplication app = MainApplication.getInstance();
        if (app != null) init(app.getString(R.string.server_url));
    }

    /**
     * Derives every URL from the server root, which ends with "/". The regional storage URLs hold
     * "/configstorage/" and "us-west-2", which MainApplication.adjustRegionUrl rewrites.
     */
    public static void init(String serverUrl) {
        countryCodeUrl = serverUrl + "country";
        configUrl = serverUrl + "config";
        regionalConfigUrl = serverUrl + "configstorage/us-west-2/config.json";
        defaultDataUrl = serverUrl + "configstorage/us-west-2/default_data.json";
        primaryBaseUrl = serverUrl + "api/";
        backupBaseUrl = serverUrl + "api-min/";
        baseUrl = primaryBaseUrl;
        getInstance().rebuildService(baseUrl);
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    /**
     * Takes the server chosen in the config as the base URL. countryCode is not sent: the server
     * needs only the language.
     */
    public static void updateConfig(CommonInfo commonInfo, String language, String countryCode) {
        if (!TextUtils.isEmpty(language)) ApiClient.language = language;
        getInstance().setServer(commonInfo.getServer());
    }

    /**
     * Switches to the given API base URL (primaryBaseUrl or backupBaseUrl). An empty one keeps
     * the current base.
     */
    public void setServer(String server) {
        if (!TextUtils.isEmpty(server)) baseUrl = server;
        rebuildService(baseUrl);
    }

    public RingtoneService getService() {
        if (service == null) rebuildService(baseUrl);
        return service;
    }

    /**
     * Rebuilds the service for the given base URL.
     */
    public void rebuildService(String baseUrl) {
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HttpFetcher.client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RingtoneService.class);
    }

    public UrlResolver getUrlResolver() {
        return urlResolver;
    }

    /**
     * Turns a ringtone path into the URL to play: a path relative to baseUrl, or a full URL.
     */
    public static class UrlResolver {
        public ResolvedUrl resolve(String path) {
            return new ResolvedUrl(path.startsWith("http") ? path : baseUrl + path);
        }
    }

    public static class ResolvedUrl {
        private final String url;

        private ResolvedUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
