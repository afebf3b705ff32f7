package com.aldetro.mohamedramadan;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colours and settings read from the app's theme and resources.
 */
final class ThemeUtils {

    /**
     * The colour that the theme gives the attribute, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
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
