/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** One bar a value, side by side, scaled to the largest value. */
public class BarChart extends Chart<BarData> {
    /**
     * Draws only the first data set as bars in equal slots, with the tallest bar reaching 80% of
     * the content height. Unlike the library, the axes are kept for their settings but never
     * drawn, and no grid lines appear.
     */
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }

    private float slotWidth() { return contentWidth() / Math.max(1, mData.getDataSetByIndex(0).getEntryCount()); }

    @Override
    protected void drawChart(Canvas canvas) {
        BarDataSet set = mData.getDataSetByIndex(0);
        float max = Math.max(set.getYMax(), 1f);
        float slot = slotWidth();
        float bottom = contentTop() + contentHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = set.getEntryForIndex(i).getY();
            float left = contentLeft() + slot * i + slot * (1f - mData.getBarWidth()) / 2f;
            float top = bottom - contentHeight() * 0.8f * value / max * mAnimator.getPhaseY();
            paint.setColor(set.getColor(i));
            canvas.drawRect(left, top, left + slot * mData.getBarWidth(), bottom, paint);
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor(i));
                paint.setTextSize(set.getValueTextSize());
                canvas.drawText(set.getValueFormatter().getFormattedValue(value), left + slot * mData.getBarWidth() / 2f, top - 4f, paint);
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        int index = (int) ((x - contentLeft()) / slotWidth());
        BarDataSet set = mData.getDataSetByIndex(0);
        if (index < 0 || index >= set.getEntryCount()) return null;
        return new Highlight(index, set.getEntryForIndex(index).getY(), 0);
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        return mData.getDataSetByIndex(h.getDataSetIndex()).getEntryForIndex((int) h.getX());
    }
}
