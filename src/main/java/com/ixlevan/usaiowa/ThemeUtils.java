package com.ixlevan.usaiowa;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from themes: the screens tint their controls with the text colours of the toolbar's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled by the given theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
