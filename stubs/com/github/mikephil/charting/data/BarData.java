/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    private float mBarWidth = 0.85f;

    public BarData(BarDataSet dataSet) { super(dataSet); }

    public float getBarWidth() { return mBarWidth; }
    public void setBarWidth(float width) { mBarWidth = width; }
}
