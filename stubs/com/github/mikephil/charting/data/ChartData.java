/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.List;

public class ChartData<T> {
    protected final List<T> mDataSets = new ArrayList<>();

    public ChartData(T dataSet) { mDataSets.add(dataSet); }

    public List<T> getDataSets() { return mDataSets; }
    /**
     * An out-of-range index throws here, whereas MPAndroidChart returns null for it.
     */
    public T getDataSetByIndex(int index) { return mDataSets.get(index); }

    public void setValueTextSize(float size) {
        for (T set : mDataSets) ((DataSet<?>) set).setValueTextSize(size);
    }

    public void setValueTextColor(int color) {
        for (T set : mDataSets) ((DataSet<?>) set).setValueTextColor(color);
    }

    public void setValueFormatter(ValueFormatter f) {
        for (T set : mDataSets) ((DataSet<?>) set).setValueFormatter(f);
    }
}
