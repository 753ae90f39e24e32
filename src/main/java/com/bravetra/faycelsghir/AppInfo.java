package com.bravetra.faycelsghir;

import android.content.Context;

/**
 * The app's label, used where a screen has nothing else to name (e.g. the share text).
 */
final class AppInfo {

    /**
     * The resource id of the app's label; 0 when the manifest gives it as plain text.
     */
    static int getDefault(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label with resource id {@code labelRes}, or the manifest's label when it is 0.
     */
    static String getLabel(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
