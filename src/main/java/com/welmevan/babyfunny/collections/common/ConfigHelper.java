package com.welmevan.babyfunny.collections.common;

import com.google.gson.Gson;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.CommonInfo;

/**
 * Keeps the last config that parsed, so it can be used again when no config can be loaded.
 */
public class ConfigHelper {

    /**
     * Stores the config as JSON under "common_info".
     */
    public static void apply(CommonInfo commonInfo) {
        AccountManager.getInstance().put("common_info", new Gson().toJson(commonInfo));
    }
}
