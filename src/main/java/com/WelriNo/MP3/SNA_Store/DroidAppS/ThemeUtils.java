/*
 * Turns theme attributes into colours and resource ids. It also derives a readable foreground and
 * a dimmed inactive colour from any background, so player controls can be tinted to match the
 * toolbar.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the current theme for the player controls.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute points at, or 0 when the theme has none. */
    static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true follows references down to the final value; false
        // means the theme does not define the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute pointed at a colour resource, read through
        // getResources. Otherwise data already holds an inline ARGB value.
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId);
        }
        return value.data;
    }

    /** The resource a theme attribute points at, or 0 when the theme has none. */
    static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The primary colour, which the toolbar shows, under the given toolbar theme overlay. */
    static int getToolbarColor(final Context context, final int toolbarThemeResId) {
        // The wrapper layers the toolbar overlay over the context's own theme, so colorPrimary is
        // read as the toolbar sees it.
        return resolveColor(new ContextThemeWrapper(context, toolbarThemeResId), R.attr.colorPrimary);
    }

    /** White on a dark background, black on a light one. */
    static int getForegroundColor(final int backgroundColor) {
        // Alpha is forced to opaque so a translucent background is judged by its RGB alone. A dark
        // grey such as 0xFF202020 gives white; Color.YELLOW, with luminance about 0.93, gives
        // black.
        return ColorUtils.calculateLuminance(backgroundColor | 0xFF000000) < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** The foreground colour half blended into the background, for controls that are off. */
    static int getInactiveColor(final int backgroundColor, final int foregroundColor) {
        // The background is made opaque, so the blend's alpha is the average of the foreground's
        // alpha and 255. White over black gives 0xFF7F7F7F, since each channel 127.5 is truncated
        // to 127.
        return ColorUtils.blendARGB(foregroundColor, backgroundColor | 0xFF000000, 0.5f);
    }
}
