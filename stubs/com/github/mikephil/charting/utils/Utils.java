/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.utils;

public class Utils {
    public static final float FDEG2RAD = (float) (Math.PI / 180.0);
}
