package com.melbetor.ringtones_2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have. Both calls do nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the layout (which may be null).
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would reset the ad session when a screen restarts.
     */
    public static void reset() {
    }
}
