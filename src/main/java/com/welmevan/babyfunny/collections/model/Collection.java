package com.welmevan.babyfunny.collections.model;

import com.google.gson.Gson;

/**
 * A collection of ringtones as the server lists it. Its string form is its JSON.
 */
public class Collection {
    private String id;
    private String name;
    private String hashtag;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHashtag() {
        return hashtag;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
