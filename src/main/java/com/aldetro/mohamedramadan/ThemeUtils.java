package com.aldetro.mohamedramadan;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and settings read from the app's theme and resources.
 */
final class ThemeUtils {

    /** Icon colour used when the theme gives none. */
    private static final int DEFAULT_ICON_COLOR = 0xDFFFFFFF;

    /**
     * The resource id that the theme gives a reference attribute, such as R.attr.toolbar_theme,
     * or 0 when it gives none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The context with the theme overlay applied, from which its colours are read.
     */
    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of active icons and text: the theme's primary text colour.
     */
    static int getIconColor(Context themedContext) {
        int color = resolveColor(themedContext, android.R.attr.textColorPrimary);
        return color != 0 ? color : DEFAULT_ICON_COLOR;
    }

    /**
     * The colour of an indicator that is off: the theme's secondary text colour, else the active
     * colour.
     */
    static int getInactiveIconColor(Context themedContext, int activeColor) {
        int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
        return color != 0 ? color : activeColor;
    }

    /**
     * The background colour of a toolbar with the given theme overlay.
     */
    static int getBackgroundColor(Context context, int themeResId) {
        return resolveColor(createThemedContext(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the background.
     */
    static int getContrastColor(int backgroundColor) {
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour halfway between the two.
     */
    static int blendColors(int backgroundColor, int accentColor) {
        return Color.argb((Color.alpha(backgroundColor) + Color.alpha(accentColor)) / 2,
                (Color.red(backgroundColor) + Color.red(accentColor)) / 2,
                (Color.green(backgroundColor) + Color.green(accentColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(accentColor)) / 2);
    }

    /**
     * The colour that the theme gives the attribute, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    static boolean isDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.grid_dynamic_columns);
    }

    /**
     * The width in pixels that a grid's columns together aim at.
     */
    static int getBaseGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_base_width);
    }
}
