/*
 * Static helpers for sizing a column grid: one reads the settings checkbox, and the other gives a
 * width that does not change with rotation.
 */
package com.seldefen.family;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * The column grid's setting and measure.
 */
public final class Util {

    /**
     * Key of the setting that the settings screen's checkbox sets.
     */
    static final String ADAPT_COLUMNS = "adapt_columns";

    /**
     * Whether the user wants the number of columns adapted to the screen's width.
     */
    public static boolean shouldAdaptColumns(Context context) {
        // Reads the default shared preferences, which the settings fragment writes to; this stays
        // false until the checkbox has been set at least once.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPT_COLUMNS, false);
    }

    /**
     * The screen's width in pixels when upright, its shorter side.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 portrait screen and the same screen at 1920 by 1080 in landscape
        // both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
