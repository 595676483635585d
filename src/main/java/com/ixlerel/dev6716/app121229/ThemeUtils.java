/*
 * Reads colours, resource ids and two app-specific attributes from a context's theme, and derives
 * text colours from a background colour. The methods hold no state. getThemeColor wraps the
 * context in the requested theme before resolving colorPrimary, and getForegroundColor and
 * getDimmedColor combine into a text colour and its dimmed variant for a given background.
 */
package com.ixlerel.dev6716.app121229;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colour and attribute look-ups in the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute refers to (a theme, a colour...), 0 when the theme leaves it
     * unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute-to-attribute references until a value or resource is
        // reached.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary (background) colour of the theme themeResId laid over the context's theme.
     */
    public static int getThemeColor(Context context, int themeResId) {
        // The wrapper applies themeResId on top of the context's theme without changing the
        // context.
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the background.
     */
    public static int getForegroundColor(int backgroundColor) {
        // Alpha is forced to 255 because ColorUtils.calculateContrast accepts only an opaque
        // background.
        int opaque = ColorUtils.setAlphaComponent(backgroundColor, 255);
        // On a tie white wins.
        return ColorUtils.calculateContrast(Color.WHITE, opaque) >= ColorUtils.calculateContrast(Color.BLACK, opaque)
                ? Color.WHITE : Color.BLACK;
    }

    /**
     * The inactive variant of the foreground colour: halfway to the background.
     */
    public static int getDimmedColor(int backgroundColor, int foregroundColor) {
        // Each channel is averaged: white text on a black background gives a mid grey.
        return ColorUtils.blendARGB(foregroundColor, backgroundColor, 0.5f);
    }

    /**
     * The colour a theme attribute gives, -1 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // An inline colour literal is returned as it stands.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            // Otherwise a reference to a colour resource is looked up, which also covers colour
            // state lists by their default colour.
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
        }
        return -1;
    }

    /**
     * The theme's auto_column_count: whether grids pick their span count from their width.
     */
    public static boolean isAutoColumnCount(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.auto_column_count });
        boolean auto = a.getBoolean(0, false);
        // TypedArrays must be recycled after use; the value is read first.
        a.recycle();
        return auto;
    }

    /**
     * The theme's thumbnail_base_size in pixels, 0 when unset.
     */
    public static int getThumbnailBaseSize(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.thumbnail_base_size });
        int size = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return size;
    }
}
