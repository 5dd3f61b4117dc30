package com.welmevan.babyfunny.collections.model;

import com.google.gson.Gson;

/**
 * The ringtone handed to the cut app; its toString is the JSON the cut app reads.
 */
public class RingtoneToCut {

    private String id;
    private String name;
    private String url;
    private String file;

    public static RingtoneToCut newRingtone(String id, String name, String url, String file) {
        RingtoneToCut ringtone = new RingtoneToCut();
        ringtone.id = id;
        ringtone.name = name;
        ringtone.url = url;
        ringtone.file = file;
        return ringtone;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
