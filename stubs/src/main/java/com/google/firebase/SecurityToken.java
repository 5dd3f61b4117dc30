// Stand-in for Firebase set-up (SecurityToken.h, the app's one call into it, not a real Firebase
// API), which is not served here. Like every stand-in in stubs/, it lets no ad fill. It does nothing.
package com.google.firebase;

import android.content.Context;

public class SecurityToken {

    /**
     * Does nothing; the Remote Config stand-in needs no set-up.
     */
    public static void h(Context context) {
    }
}
