package com.welmevan.babyfunny.collections.event;

/**
 * Hears the events the detail screen sends to the lists.
 */
public interface EventListener<T> {

    void onEvent(Event<T> event);
}
