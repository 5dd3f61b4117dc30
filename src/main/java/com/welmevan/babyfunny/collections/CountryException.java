package com.welmevan.babyfunny.collections;

import com.welmevan.babyfunny.collections.manager.AccountManager;

public class CountryException extends Exception {

    public CountryException(String message, Throwable cause) {
        super("Country: "+ AccountManager.getInstance().getString("setting_country", "OT")+" msg: "+ message.replace("http://", "") +" :: " + cause.getMessage(), cause);
    }
}
