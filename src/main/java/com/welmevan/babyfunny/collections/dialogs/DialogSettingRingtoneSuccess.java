package com.welmevan.babyfunny.collections.dialogs;

import com.welmevan.babyfunny.collections.R;

/**
 * Tells which sound was set, from the extra "confirm_setting_success" (0 ringtone,
 * 1 notification, 2 alarm, 3 contact), and offers to try it; answers with "CloseDetailActivity".
 */
public class DialogSettingRingtoneSuccess extends BaseConfirmDialog {

    private static final int[] MESSAGES = {R.string.dlg_success_ringtone, R.string.dlg_success_notification,
            R.string.dlg_success_alarm, R.string.dlg_success_contact};

    public DialogSettingRingtoneSuccess() {
        super("CloseDetailActivity", "DialogSettingRingtoneSuccess",
                R.string.dlg_success_title, R.string.dlg_success_message,
                R.string.dlg_success_yes, R.string.dlg_success_no);
    }

    @Override
    protected CharSequence getMessageText() {
        // An unknown type gets the general message.
        int type = getIntent().getIntExtra("confirm_setting_success", -1);
        if (type >= 0 && type < MESSAGES.length) {
            return getString(MESSAGES[type]);
        }
        return super.getMessageText();
    }
}
