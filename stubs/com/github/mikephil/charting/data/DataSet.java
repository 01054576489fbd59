/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.List;

public class DataSet<T extends Entry> {
    protected final List<T> mEntries;
    protected final String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    protected List<Integer> mValueColors = new ArrayList<>();
    protected boolean mDrawValues = true;
    protected float mValueTextSize = 10f;
    protected Typeface mValueTypeface = Typeface.DEFAULT;
    /**
     * This prints String.valueOf of the value, where the library's default formatter rounds to a
     * set number of decimals.
     */
    protected ValueFormatter mValueFormatter = new ValueFormatter() { };

    public DataSet(List<T> entries, String label) {
        mEntries = entries;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
        mValueColors.add(Color.BLACK);
    }

    public int getEntryCount() { return mEntries.size(); }
    public T getEntryForIndex(int index) { return mEntries.get(index); }
    public String getLabel() { return mLabel; }

    public float getYMax() {
        // Starting at 0 makes all-negative entries give 0, whereas MPAndroidChart starts below
        // every value and returns the true maximum.
        float max = 0f;
        for (T e : mEntries) max = Math.max(max, e.getY());
        return max;
    }

    public float getYSum() {
        float sum = 0f;
        for (T e : mEntries) sum += e.getY();
        return sum;
    }

    public List<Integer> getColors() { return mColors; }
    public void setColors(List<Integer> colors) { mColors = colors; }
    public int getColor(int index) { return mColors.get(index % mColors.size()); }
    public void setValueTextColors(List<Integer> colors) { mValueColors = colors; }
    public int getValueTextColor() { return mValueColors.get(0); }
    public int getValueTextColor(int index) { return mValueColors.get(index % mValueColors.size()); }
    public void setValueTextColor(int color) {
        mValueColors = new ArrayList<>();
        mValueColors.add(color);
    }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public float getValueTextSize() { return mValueTextSize; }
    public void setValueTextSize(float size) { mValueTextSize = size; }
    public Typeface getValueTypeface() { return mValueTypeface; }
    public void setValueTypeface(Typeface tf) { mValueTypeface = tf; }
    public ValueFormatter getValueFormatter() { return mValueFormatter; }
    public void setValueFormatter(ValueFormatter f) { mValueFormatter = f; }
}
