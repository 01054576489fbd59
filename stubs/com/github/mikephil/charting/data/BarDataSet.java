/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> entries, String label) { super(entries, label); }
}
