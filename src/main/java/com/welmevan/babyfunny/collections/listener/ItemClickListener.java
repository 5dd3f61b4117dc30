package com.welmevan.babyfunny.collections.listener;

import android.view.View;

/**
 * Lets a list screen wire up each ringtone row once RingtoneAdapter has bound it.
 */
public interface ItemClickListener {

    void onViewBound(View view);
}
