/*
 * Gives BaseConfirmDialog its title, message and answer texts; showing and broadcasting stay in
 * the base class.
 */
package com.welmevan.babyfunny.collections.dialogs;

import com.welmevan.babyfunny.collections.R;

/**
 * Explains the write-settings and storage permissions; answers with "CloseDetailActivity".
 */
public class DialogPermissionConfirm extends BaseConfirmDialog {

    public DialogPermissionConfirm() {
        // This SendFrom string tells this answer apart from the other CloseDetailActivity senders,
        // such as the contact dialog.
        super("CloseDetailActivity", "DialogPermissionConfirm",
                R.string.dlg_permission_title, R.string.dlg_permission_message,
                R.string.dlg_permission_yes, R.string.dlg_permission_no);
    }
}
