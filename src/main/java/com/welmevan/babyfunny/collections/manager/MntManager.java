package com.welmevan.babyfunny.collections.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.network.HttpFetcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the ringtone states it is given (played, loading, downloaded) and, once started, posts
 * them as a JSON array to its endpoint on a background thread. Sent states are dropped; states
 * that failed to send are kept for the next send.
 */
public class MntManager {
    private static MntManager instance;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private JsonArray states = new JsonArray();
    private String endpoint = "";
    private boolean started = false;

    public static synchronized MntManager getInstance() {
        if (instance == null) instance = new MntManager();
        return instance;
    }

    public synchronized void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Sends the kept states now, and every later state as it is given. delayed waits 5 s before
     * this first send.
     */
    public synchronized void start(boolean delayed) {
        started = true;
        sender.execute(() -> {
            try {
                if (delayed) Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            send();
        });
    }

    public void updateRingtone(Ringtone ringtone) {
        keep("play", ringtone, null);
    }

    public void updateLoadingState(Ringtone ringtone) {
        keep("loading", ringtone, null);
    }

    public void cacheRingtone(Ringtone ringtone, String typeKey) {
        keep("download", ringtone, typeKey);
    }

    private synchronized void keep(String event, Ringtone ringtone, String typeKey) {
        if (ringtone == null) return;
        JsonObject state = new JsonObject();
        state.addProperty("event", event);
        state.addProperty("type", typeKey);
        state.addProperty("time", System.currentTimeMillis());
        state.addProperty("duration", ringtone.getDuration());
        state.add("ringtone", new Gson().toJsonTree(ringtone));
        states.add(state);
        if (started) sender.execute(this::send);
    }

    private void send() {
        JsonArray batch;
        String url;
        synchronized (this) {
            if (states.size() == 0 || TextUtils.isEmpty(endpoint)) return;
            batch = states;
            url = endpoint;
            states = new JsonArray();
        }
        try {
            HttpFetcher.postJson(url, batch.toString());
        } catch (Exception e) {
            CommonUtils.logError(e, "MntManager");
            synchronized (this) {
                batch.addAll(states);
                states = batch;
            }
        }
    }
}
