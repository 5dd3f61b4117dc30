package com.welmevan.babyfunny.collections.dialogs;

import com.welmevan.babyfunny.collections.R;

/**
 * Asks whether to restore the default sounds; answers with "confirmResetRingtone".
 */
public class DialogConfirmResetRingtone extends BaseConfirmDialog {

    public DialogConfirmResetRingtone() {
        super("confirmResetRingtone", null,
                R.string.dlg_reset_title, R.string.dlg_reset_message,
                R.string.dlg_reset_yes, R.string.dlg_reset_no);
    }
}
