/*
 * Each constant bundles the fixed values one action needs, so one value carries its messages,
 * server key, system sound type, success code and MediaStore flag together. DOWNLOAD and FAVORITE
 * carry code -1, which falls outside DialogSettingRingtoneSuccess's message table, so that dialog
 * shows its general message for them.
 */
package com.welmevan.babyfunny.collections.enums;

import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.welmevan.babyfunny.collections.R;

/**
 * What the detail screen can do with a ringtone. Each type has its messages, the key the server
 * and the stats use, its RingtoneManager type, the code DialogSettingRingtoneSuccess reads from
 * "confirm_setting_success" (0 ringtone, 1 notification, 2 alarm, 3 contact, -1 none) and the
 * MediaStore audio column that marks a saved file as that kind of sound.
 */
public enum RingtoneType {
    RINGTONE("ringtone", RingtoneManager.TYPE_RINGTONE, 0, MediaStore.Audio.AudioColumns.IS_RINGTONE,
            R.string.type_ringtone_success, R.string.type_ringtone_failed, R.string.type_ringtone_setting),
    NOTIFICATION("notification", RingtoneManager.TYPE_NOTIFICATION, 1, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            R.string.type_notification_success, R.string.type_notification_failed, R.string.type_notification_setting),
    ALARM("alarm", RingtoneManager.TYPE_ALARM, 2, MediaStore.Audio.AudioColumns.IS_ALARM,
            R.string.type_alarm_success, R.string.type_alarm_failed, R.string.type_alarm_setting),
    /**
     * Shares RINGTONE's manager type and IS_RINGTONE column, so a contact sound is saved and
     * flagged like a ringtone; only the key, code 3 and messages differ.
     */
    CONTACT_RINGTONE("contact", RingtoneManager.TYPE_RINGTONE, 3, MediaStore.Audio.AudioColumns.IS_RINGTONE,
            R.string.type_contact_success, R.string.type_contact_failed, R.string.type_contact_setting),
    /**
     * TYPE_ALL and IS_MUSIC mark the file as ordinary music rather than one specific system sound.
     */
    DOWNLOAD("down", RingtoneManager.TYPE_ALL, -1, MediaStore.Audio.AudioColumns.IS_MUSIC,
            R.string.type_download_success, R.string.type_download_failed, R.string.type_download_setting),
    FAVORITE("favorite", RingtoneManager.TYPE_ALL, -1, MediaStore.Audio.AudioColumns.IS_MUSIC,
            R.string.type_favorite_success, R.string.type_favorite_failed, R.string.type_favorite_setting);

    private final String key;
    private final int ringtoneManagerType;
    /**
     * Indexes DialogSettingRingtoneSuccess's MESSAGES, so 0 to 3 must keep the order ringtone,
     * notification, alarm, contact to pick the right text.
     */
    private final int successType;
    private final String columnName;
    /**
     * These three are string resource ids, not text; resolve them with getString before showing.
     */
    private final int successMessage;
    private final int failedMessage;
    private final int settingMessage;

    RingtoneType(String key, int ringtoneManagerType, int successType, String columnName,
                 int successMessage, int failedMessage, int settingMessage) {
        this.key = key;
        this.ringtoneManagerType = ringtoneManagerType;
        this.successType = successType;
        this.columnName = columnName;
        this.successMessage = successMessage;
        this.failedMessage = failedMessage;
        this.settingMessage = settingMessage;
    }

    public String getKey() {
        return key;
    }

    public int getRingtoneManagerType() {
        return ringtoneManagerType;
    }

    public int getSuccessType() {
        return successType;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getSuccessMessage() {
        return successMessage;
    }

    public int getFailedMessage() {
        return failedMessage;
    }

    public int getSettingMessage() {
        return settingMessage;
    }
}
