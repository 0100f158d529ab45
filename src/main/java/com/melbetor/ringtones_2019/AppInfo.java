package com.melbetor.ringtones_2019;

import android.content.Context;

/**
 * The app's name, for share text.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The resource id of the app's label (the manifest names a string resource).
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the id getAppNameResId gave.
     */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
