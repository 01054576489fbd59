/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

public class LegendEntry {
    public String label;
    public Legend.LegendForm form = Legend.LegendForm.DEFAULT;
    public float formSize = Float.NaN;
    public float formLineWidth = Float.NaN;
    public DashPathEffect formLineDashEffect = null;
    public int formColor;
}
