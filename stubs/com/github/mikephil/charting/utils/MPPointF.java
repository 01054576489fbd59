/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public static MPPointF getInstance(float x, float y) {
        MPPointF p = new MPPointF();
        p.x = x;
        p.y = y;
        return p;
    }

    /**
     * Does nothing here; the library returns the point to a pool.
     */
    public static void recycleInstance(MPPointF instance) {
    }
}
