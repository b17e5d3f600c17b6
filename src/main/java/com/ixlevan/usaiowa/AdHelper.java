// Stand-in for the ad network, which is not rebuilt here: it leaves the ad space empty.
package com.ixlevan.usaiowa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Loads the banner into a screen's ad space; this stand-in shows none.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back; a real ad network would refresh its banner here. */
    public static void onRestart() {
    }
}
