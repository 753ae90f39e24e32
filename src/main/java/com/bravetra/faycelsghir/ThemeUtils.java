package com.bravetra.faycelsghir;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from themes, e.g. the toolbar theme that the activity theme names in
 * its {@code toolbar_theme} attribute.
 */
final class ThemeUtils {

    /**
     * The colour that attribute {@code attr} has in the context's theme; black when it has none.
     */
    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    /**
     * The resource that attribute {@code attr} names in the context's theme; 0 when it is not set.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The context's theme with style {@code styleRes} laid over it.
     */
    static Resources.Theme getThemeStyle(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The colour of controls (icons, text) in the theme; white when it has none.
     */
    static int getControlColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorControlNormal, Color.WHITE);
    }

    /**
     * {@code activeColor} faded by the theme's disabled alpha, for controls that are off.
     */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (activeColor & 0xFFFFFF) | Math.round(Color.alpha(activeColor) * alpha) << 24;
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
