package com.welmevan.babyfunny.collections.event;

/**
 * Told when a file could not be changed for lack of permission.
 */
public interface PermissionDeniedListener {

    void onDenied();
}
