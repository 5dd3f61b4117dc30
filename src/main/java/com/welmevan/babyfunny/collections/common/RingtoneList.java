package com.welmevan.babyfunny.collections.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The ringtones of the detail pager, a copy of the list it is given.
 */
public class RingtoneList<T> extends ArrayList<T> {

    public RingtoneList(List<T> items) {
        super(items);
    }
}
