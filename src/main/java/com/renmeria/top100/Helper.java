/*
 * Shared numeric helpers: dp-to-pixel conversion through the main activity's display metrics,
 * clamping, and linear blending.
 */
package com.renmeria.top100;

import android.util.DisplayMetrics;

public class Helper
{
    public static int IMAGE_FADE_DURATION = 200;

    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = MainActivity.getInstance().getResources().getDisplayMetrics();
        // Uses the logical density, densityDpi over 160. For example, at 320 dpi, 10 dp gives 20
        // px.
        return Math.round(dp * displayMetrics.density);
    }

    public static float clamp(float min, float max, float value)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Alpha 0 gives value1 and alpha 1 gives value2; mix(10, 20, 0.25) is 12.5.
     */
    public static float mix(float value1, float value2, float alpha)
    {
        return value1 * (1.0f - alpha) + value2 * alpha;
    }
}
