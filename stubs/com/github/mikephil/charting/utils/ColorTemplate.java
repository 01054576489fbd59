/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int COLOR_NONE = 0x00112233;
}
