/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

import java.util.List;

public class RadarDataSet extends DataSet<RadarEntry> {
    private boolean mDrawFilled = false;

    public RadarDataSet(List<RadarEntry> entries, String label) { super(entries, label); }

    public boolean isDrawFilledEnabled() { return mDrawFilled; }
    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
}
