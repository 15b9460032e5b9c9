package com.torvevio.mayada.elhanawi.zrikaphone;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and themes from theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, or 0 when it is unset.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary);
    }

    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    /**
     * The accent color faded by the theme's disabledAlpha (half when unset).
     */
    public static int getInactiveColor(Resources.Theme theme, int accentColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(accentColor) * alpha), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
