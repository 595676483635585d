/*
 * Looks up the app's display name, either from a given string resource or from the application
 * label.
 */
package com.ixlerel.dev6716.app121229;

import android.content.Context;

/**
 * The app's name, for texts that mention the app.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string nameResId names, or the app's label when it names none (-1 or 0).
     */
    public static String getAppName(Context context, int nameResId) {
        // Any id of 0 or below falls back to the label, so both -1 and 0 mean none.
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The string resource of the app's label, 0 when the label is plain text.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
