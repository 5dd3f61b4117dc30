/*
 * Fills in BaseConfirmDialog's texts and answer broadcast; the base class does all the showing and
 * answering.
 */
package com.welmevan.babyfunny.collections.dialogs;

import com.welmevan.babyfunny.collections.R;

/**
 * Explains the contacts permission; answers with "CloseDetailActivity".
 */
public class DialogContactPermissionConfirm extends BaseConfirmDialog {

    public DialogContactPermissionConfirm() {
        // Several dialogs share this action, so this SendFrom tag is what identifies the sender.
        super("CloseDetailActivity", "DialogContactPermissionConfirm",
                R.string.dlg_contact_title, R.string.dlg_contact_message,
                R.string.dlg_contact_yes, R.string.dlg_contact_no);
    }
}
