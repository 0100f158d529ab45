package com.melbetor.ringtones_2019;

import android.content.Context;

/**
 * The app's name, for share text.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The resource id of the app's label, 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of the given id, or the app's label when the id is not set (0 or -1).
     */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
