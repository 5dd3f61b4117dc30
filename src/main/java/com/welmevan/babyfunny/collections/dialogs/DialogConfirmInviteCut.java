package com.welmevan.babyfunny.collections.dialogs;

import com.welmevan.babyfunny.collections.R;

/**
 * Offers to open the cut app, or to install it when the extra "confirm_invite_cutringtone" says
 * it is missing; answers with "CloseDetailActivity".
 */
public class DialogConfirmInviteCut extends BaseConfirmDialog {

    public DialogConfirmInviteCut() {
        super("CloseDetailActivity", "DialogConfirmInviteCut",
                R.string.dlg_invite_cut_title, R.string.dlg_invite_cut_open_message,
                R.string.dlg_invite_cut_open, R.string.dlg_invite_cut_no);
    }

    private boolean isInstalled() {
        return getIntent().getBooleanExtra("confirm_invite_cutringtone", false);
    }

    @Override
    protected CharSequence getMessageText() {
        return isInstalled() ? super.getMessageText() : getString(R.string.dlg_invite_cut_install_message);
    }

    @Override
    protected CharSequence getPositiveText() {
        return isInstalled() ? super.getPositiveText() : getString(R.string.dlg_invite_cut_install);
    }
}
