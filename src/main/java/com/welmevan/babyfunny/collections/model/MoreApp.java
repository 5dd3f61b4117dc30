package com.welmevan.babyfunny.collections.model;

/**
 * Another app listed by the server on the More apps screen.
 */
public class MoreApp {
    private String name;
    private String packageName;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
