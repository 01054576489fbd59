/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mAxisValueFormatter;
    protected boolean mDrawLabels = true;

    public ValueFormatter getValueFormatter() { return mAxisValueFormatter; }
    public void setValueFormatter(ValueFormatter f) { mAxisValueFormatter = f; }
    public boolean isDrawLabelsEnabled() { return mDrawLabels; }
    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }

    /** The label drawn for a value: the formatter's, else the value itself. */
    public String getLabel(float value) {
        return mAxisValueFormatter != null ? mAxisValueFormatter.getAxisLabel(value, this) : String.valueOf((int) value);
    }
}
