/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IPieDataSet {
    int getEntryCount();
    PieEntry getEntryForIndex(int index);
    float getYSum();
    int getColor(int index);
    int getValueTextColor(int index);
    float getValueTextSize();
    boolean isDrawValuesEnabled();
    ValueFormatter getValueFormatter();
    float getSliceSpace();
    int getValueLineColor();
    float getValueLinePart1OffsetPercentage();
    boolean isUsingSliceColorAsValueLineColor();
}
