package com.welmevan.babyfunny.collections.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The config and default-data documents: {"common": {...}, "serverInfo": [...]}.
 */
public class JsonSetting {
    private CommonInfo common;
    private List<Settings> serverInfo;

    public static Type getType() {
        return new TypeToken<JsonSetting>() {
        }.getType();
    }

    public CommonInfo getCommonInfo() {
        return common;
    }

    /**
     * Never null; the config document has no server list.
     */
    public List<Settings> getServerInfo() {
        if (serverInfo == null) serverInfo = new ArrayList<>();
        return serverInfo;
    }
}
