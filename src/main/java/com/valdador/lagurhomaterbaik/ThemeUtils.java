package com.valdador.lagurhomaterbaik;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public class ThemeUtils {
    /**
     * Returns the resource id that the theme attribute points at, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value. The method returns false when the
        // theme does not set the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns a theme that applies the given style over the context's theme.
     */
    public static Resources.Theme createTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first, so attributes the style does not set keep their
        // values. Force true lets the style override them.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * Returns the primary text colour of the theme.
     */
    public static int getTextColor(Resources.Theme theme) {
        // White is used when the theme does not set the attribute.
        return getColor(theme, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /**
     * Returns the secondary text colour of the theme, used to tint inactive controls.
     */
    public static int getTintColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * Returns the colour that the context's theme attribute gives.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        // getColor turns a colour state list into its default colour.
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // Recycled in finally so the array goes back to the pool even when the attribute is
            // not a colour and getColor throws.
            values.recycle();
        }
    }
}
