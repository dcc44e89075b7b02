package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The user's setting "adaptive_columns", on unless turned off.
     */
    static boolean isAdaptiveColumnsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    /**
     * The width in pixels for which a grid's given span count is right: the shorter side of the
     * screen.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
