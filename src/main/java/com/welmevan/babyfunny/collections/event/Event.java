package com.welmevan.babyfunny.collections.event;

/**
 * A named change, such as "UpdateDownload" or "UpdateFavorite", and the object it is about.
 */
public class Event<T> {

    private final String name;
    private final T data;

    public Event(String name, T data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public T getData() {
        return data;
    }
}
