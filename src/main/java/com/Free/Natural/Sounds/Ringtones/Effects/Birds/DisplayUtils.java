/*
 * Reads orientation and width from a context's resources at call time, so each answer follows the
 * current configuration.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the display
 */
public class DisplayUtils {

    /**
     * True only for ORIENTATION_LANDSCAPE; portrait and undefined orientations both give false.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in pixels
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
