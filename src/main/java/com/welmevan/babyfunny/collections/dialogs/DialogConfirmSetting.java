package com.welmevan.babyfunny.collections.dialogs;

import com.welmevan.babyfunny.collections.R;

/**
 * Asks whether to set the ringtone; answers with "confirmSettingRingtone".
 */
public class DialogConfirmSetting extends BaseConfirmDialog {

    public DialogConfirmSetting() {
        super("confirmSettingRingtone", null,
                R.string.dlg_setting_title, R.string.dlg_setting_message,
                R.string.dlg_setting_yes, R.string.dlg_setting_no);
    }
}
