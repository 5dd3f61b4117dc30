package com.welmevan.babyfunny.collections.dialogs;

import com.welmevan.babyfunny.collections.R;

/**
 * Asks whether to download the ringtone; answers with "confirm_download".
 */
public class DialogConfirmDownload extends BaseConfirmDialog {

    public DialogConfirmDownload() {
        super("confirm_download", null,
                R.string.dlg_download_title, R.string.dlg_download_message,
                R.string.dlg_download_yes, R.string.dlg_download_no);
    }
}
