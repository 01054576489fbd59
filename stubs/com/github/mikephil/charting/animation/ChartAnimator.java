/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.animation;

/** Holds the drawing phases; this stand-in does not animate, a chart is drawn whole at once. */
public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() { return mPhaseX; }
    public float getPhaseY() { return mPhaseY; }
}
