/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import java.util.List;

public class PieDataSet extends DataSet<PieEntry> implements IPieDataSet {
    public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    private ValuePosition mYValuePosition = ValuePosition.INSIDE_SLICE;
    private float mSliceSpace = 0f;
    private float mValueLinePart1Length = 0.3f;
    private float mValueLinePart2Length = 0.4f;
    private float mValueLineWidth = 1f;
    private float mValueLinePart1OffsetPercentage = 75f;
    private boolean mUsingSliceColorAsValueLineColor = false;
    private int mValueLineColor = 0xff000000;

    public PieDataSet(List<PieEntry> entries, String label) { super(entries, label); }

    public ValuePosition getYValuePosition() { return mYValuePosition; }
    public void setYValuePosition(ValuePosition position) { mYValuePosition = position; }
    /**
     * With no setter here this always returns 0; the library's setSliceSpace changes it, clamped
     * to 0 to 20.
     */
    @Override public float getSliceSpace() { return mSliceSpace; }
    public float getValueLinePart1Length() { return mValueLinePart1Length; }
    public void setValueLinePart1Length(float v) { mValueLinePart1Length = v; }
    public float getValueLinePart2Length() { return mValueLinePart2Length; }
    public void setValueLinePart2Length(float v) { mValueLinePart2Length = v; }
    public float getValueLineWidth() { return mValueLineWidth; }
    public void setValueLineWidth(float v) { mValueLineWidth = v; }
    @Override public float getValueLinePart1OffsetPercentage() { return mValueLinePart1OffsetPercentage; }
    public void setValueLinePart1OffsetPercentage(float v) { mValueLinePart1OffsetPercentage = v; }
    @Override public boolean isUsingSliceColorAsValueLineColor() { return mUsingSliceColorAsValueLineColor; }
    public void setUsingSliceColorAsValueLineColor(boolean v) { mUsingSliceColorAsValueLineColor = v; }
    @Override public int getValueLineColor() { return mValueLineColor; }
}
