/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class PercentFormatter extends ValueFormatter {
    private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.0");

    @Override
    public String getFormattedValue(float value) { return mFormat.format(value) + " %"; }
}
