package com.welmevan.babyfunny.collections.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plain HTTP text requests, on the calling thread.
 */
public class HttpFetcher {
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * The body of a 200 answer, or null for any other status.
     */
    public static String fetchText(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code() == HttpURLConnection.HTTP_OK && response.body() != null ? response.body().string() : null;
        }
    }

    /**
     * The body of a 200 answer; any other status throws.
     */
    public static String downloadText(String url) throws IOException {
        String text = fetchText(url);
        if (text == null) throw new IOException("Download failed: " + url);
        return text;
    }

    /**
     * Posts a JSON body; any status other than 2xx throws.
     */
    public static void postJson(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);
        try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("Post failed: " + response.code() + " " + url);
        }
    }
}
