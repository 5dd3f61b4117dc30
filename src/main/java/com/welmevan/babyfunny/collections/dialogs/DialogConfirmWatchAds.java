package com.welmevan.babyfunny.collections.dialogs;

import com.welmevan.babyfunny.collections.R;

/**
 * Asks whether to watch an ad to unlock the download; answers with "confirmWatchAds".
 */
public class DialogConfirmWatchAds extends BaseConfirmDialog {

    public DialogConfirmWatchAds() {
        super("confirmWatchAds", null,
                R.string.dlg_watch_ads_title, R.string.dlg_watch_ads_message,
                R.string.dlg_watch_ads_yes, R.string.dlg_watch_ads_no);
    }
}
