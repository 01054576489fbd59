/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

public class RadarData extends ChartData<RadarDataSet> {
    public RadarData(RadarDataSet dataSet) { super(dataSet); }
}
