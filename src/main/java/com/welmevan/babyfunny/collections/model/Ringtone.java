package com.welmevan.babyfunny.collections.model;

import com.google.gson.Gson;

/**
 * One ringtone, as the server sends it and as the app stores it (its toString is that JSON).
 * The url is relative to ApiClient.baseUrl; file is the local copy, if any. Two ringtones are
 * equal when their ids are. The transient fields are playback state and are not stored.
 */
public class Ringtone {

    private String id;
    private String name;
    private String url;
    private String file;
    private boolean online;
    private int index;
    private String hashtag;
    private int count;

    private transient boolean loading;
    private transient long loadingTime;
    private transient int duration;
    private transient int currentPosition;

    public Ringtone() {
    }

    /**
     * An online ringtone, played from its url.
     */
    public static Ringtone newRingtone(String id, String name, String urlOrPath) {
        Ringtone ringtone = new Ringtone();
        ringtone.id = id;
        ringtone.name = name;
        ringtone.url = urlOrPath;
        ringtone.online = true;
        return ringtone;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public Ringtone setFile(String file) {
        this.file = file;
        return this;
    }

    /**
     * Same as setFile.
     */
    public Ringtone file(String file) {
        return setFile(file);
    }

    public boolean isOnline() {
        return online;
    }

    public Ringtone online(boolean online) {
        this.online = online;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public Ringtone setIndex(int index) {
        this.index = index;
        return this;
    }

    public Ringtone setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    public Ringtone setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public Ringtone setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Ringtone setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Ringtone)) return false;
        Ringtone other = (Ringtone) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
