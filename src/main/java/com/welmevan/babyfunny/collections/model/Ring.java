package com.welmevan.babyfunny.collections.model;

/**
 * One default ringtone in the default data; path is relative to ApiClient.baseUrl.
 */
public class Ring {
    private String id;
    private String name;
    private String path;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
