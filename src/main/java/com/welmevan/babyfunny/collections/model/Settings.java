package com.welmevan.babyfunny.collections.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One server entry of the default data: the default ringtones for a country.
 */
public class Settings {
    private String countryCode;
    private List<Ring> ringtones;

    public Settings(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Never null; Gson leaves the list null when the JSON has none.
     */
    public List<Ring> getRingtones() {
        if (ringtones == null) ringtones = new ArrayList<>();
        return ringtones;
    }
}
