package com.welmevan.babyfunny.collections.adapter;

import com.welmevan.babyfunny.collections.event.EventListener;
import com.welmevan.babyfunny.collections.model.Ringtone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The list screens register here to hear of favourite and download changes made on the detail
 * screen.
 */
public class FavoriteListenerHub {

    private static final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(EventListener<Ringtone> listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(EventListener<Ringtone> listener) {
        listeners.remove(listener);
    }

    public static Iterable<EventListener> getListeners() {
        return listeners;
    }
}
