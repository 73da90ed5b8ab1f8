/*
 * Two static lookups on the Context's ApplicationInfo: the application theme from the manifest,
 * and the label loaded through the PackageManager. The class has no instances.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.content.Context;

/**
 * Reads the app's own theme and name.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The theme resource the manifest gives the application. */
    static int getThemeId(final Context context) {
        // Gives 0 when the manifest sets no application theme.
        return context.getApplicationInfo().theme;
    }

    /** The application's label, as the launcher shows it; the theme id does not change it. */
    static String getAppName(final Context context, final int themeId) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
