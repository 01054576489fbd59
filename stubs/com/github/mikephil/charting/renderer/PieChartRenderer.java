/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.RectF;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws each slice as an arc and its formatted value at the slice's middle angle. */
public class PieChartRenderer extends DataRenderer {
    protected PieChart mChart;

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    protected float getSliceSpace(IPieDataSet dataSet) {
        return dataSet.getSliceSpace();
    }

    @Override
    public void drawData(Canvas c) {
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        RectF oval = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        float[] drawAngles = mChart.getDrawAngles();
        float angle = mChart.getRotationAngle();
        int cnt = 0;
        for (IPieDataSet set : mChart.getData().getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                mRenderPaint.setColor(set.getColor(j));
                // Slices are plain wedges and getSliceSpace is never read, whereas the library
                // leaves that gap between slices.
                c.drawArc(oval, angle, drawAngles[cnt] * mAnimator.getPhaseY(), true, mRenderPaint);
                angle += drawAngles[cnt];
                cnt++;
            }
        }
        if (mChart.isDrawHoleEnabled()) {
            mRenderPaint.setColor(0xffffffff);
            // The hole is always white, ignoring the library's settable hole color and transparent
            // circle.
            c.drawCircle(center.x, center.y, radius * mChart.getHoleRadius() / 100f, mRenderPaint);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();
        int cnt = 0;
        for (IPieDataSet set : mChart.getData().getDataSets()) {
            boolean outside = set instanceof PieDataSet
                    && ((PieDataSet) set).getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
            // The library draws outside labels on leader lines and, without a hole, puts inside
            // labels at 0.64 of the radius; this does neither.
            float labelRadius = outside ? radius * 1.1f : radius * (1f + mChart.getHoleRadius() / 100f) / 2f;
            for (int j = 0; j < set.getEntryCount(); j++) {
                float start = cnt == 0 ? 0f : absoluteAngles[cnt - 1];
                double middle = Math.toRadians(mChart.getRotationAngle() + start + drawAngles[cnt] / 2f);
                if (set.isDrawValuesEnabled()) {
                    mValuePaint.setColor(set.getValueTextColor(j));
                    mValuePaint.setTextSize(set.getValueTextSize());
                    c.drawText(set.getValueFormatter().getFormattedValue(set.getEntryForIndex(j).getY()),
                            center.x + (float) Math.cos(middle) * labelRadius,
                            center.y + (float) Math.sin(middle) * labelRadius, mValuePaint);
                }
                cnt++;
            }
        }
    }
}
