/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/** A polygon with one corner a value, its distance from the centre scaled to the largest value. */
public class RadarChart extends Chart<RadarData> {
    /**
     * Draws the first data set as one polygon, with the largest value reaching 80% of the radius
     * and each x-axis label placed past its corner. Unlike the library, no web is drawn.
     */
    private final XAxis mXAxis = new XAxis();
    private final YAxis mYAxis = new YAxis();

    public RadarChart(Context context) { super(context); }

    public RadarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getYAxis() { return mYAxis; }

    private double cornerAngle(int index, int count) { return Math.toRadians(270f + 360f * index / count); }

    @Override
    protected void drawChart(Canvas canvas) {
        RadarDataSet set = mData.getDataSetByIndex(0);
        int count = set.getEntryCount();
        float cx = contentLeft() + contentWidth() / 2f;
        float cy = contentTop() + contentHeight() / 2f;
        float radius = Math.min(contentWidth(), contentHeight()) / 2f * 0.8f;
        float max = Math.max(set.getYMax(), 1f);
        Path path = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(mXAxis.getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            double a = cornerAngle(i, count);
            float r = radius * set.getEntryForIndex(i).getY() / max * mAnimator.getPhaseY();
            float px = cx + (float) Math.cos(a) * r;
            float py = cy + (float) Math.sin(a) * r;
            if (i == 0) path.moveTo(px, py);
            else path.lineTo(px, py);
            paint.setColor(mXAxis.getTextColor());
            canvas.drawText(mXAxis.getLabel(i), cx + (float) Math.cos(a) * (radius + mXAxis.getXOffset()),
                    cy + (float) Math.sin(a) * (radius + mXAxis.getYOffset()), paint);
        }
        path.close();
        paint.setColor(set.getColor(0));
        paint.setStyle(set.isDrawFilledEnabled() ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        RadarDataSet set = mData.getDataSetByIndex(0);
        int count = set.getEntryCount();
        if (count == 0) return null;
        float angle = (float) Math.toDegrees(Math.atan2(y - (contentTop() + contentHeight() / 2f), x - (contentLeft() + contentWidth() / 2f))) - 270f;
        angle = ((angle % 360f) + 360f) % 360f;
        // A tap anywhere picks the corner nearest its angle, even outside the polygon.
        int index = Math.round(angle / (360f / count)) % count;
        return new Highlight(index, set.getEntryForIndex(index).getY(), 0);
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        return mData.getDataSetByIndex(h.getDataSetIndex()).getEntryForIndex((int) h.getX());
    }
}
