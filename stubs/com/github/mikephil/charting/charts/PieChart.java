/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Draws through its renderer with a fixed hole, placing the centre text at the content centre.
 * Rotation by dragging is not handled, so the friction coefficient is only stored.
 */
public class PieChart extends Chart<PieData> {
    private DataRenderer mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    private float mRotationAngle = 270f;
    private float mMinAngleForSlices = 0f;
    private CharSequence mCenterText = "";
    private float mCenterTextSize = 12f;
    private int mCenterTextColor = Color.BLACK;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float[] mDrawAngles = new float[0];
    private float[] mAbsoluteAngles = new float[0];

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setRenderer(DataRenderer renderer) { mRenderer = renderer; }
    public float getRotationAngle() { return mRotationAngle; }
    public void setRotationAngle(float angle) { mRotationAngle = angle; }
    public void setMinAngleForSlices(float angle) { mMinAngleForSlices = angle; }
    public void setDragDecelerationFrictionCoef(float coef) { mDragDecelerationFrictionCoef = coef; }
    public CharSequence getCenterText() { return mCenterText; }
    public void setCenterText(CharSequence text) { mCenterText = text; invalidate(); }
    /**
     * The size is stored as given and drawn in pixels, whereas the library reads it as dp.
     */
    public void setCenterTextSize(float size) { mCenterTextSize = size; }
    public int getCenterTextColor() { return mCenterTextColor; }
    public void setCenterTextColor(int color) { mCenterTextColor = color; invalidate(); }
    public float getHoleRadius() { return 50f; }
    public boolean isDrawHoleEnabled() { return true; }
    public boolean isDrawSlicesUnderHoleEnabled() { return false; }
    public boolean isDrawRoundedSlicesEnabled() { return false; }

    public MPPointF getCenterCircleBox() {
        return MPPointF.getInstance(contentLeft() + contentWidth() / 2f, contentTop() + contentHeight() / 2f);
    }

    public float getRadius() { return Math.min(contentWidth(), contentHeight()) / 2f; }

    public float[] getDrawAngles() { calcAngles(); return mDrawAngles; }

    public float[] getAbsoluteAngles() { calcAngles(); return mAbsoluteAngles; }

    /** Each slice gets its share of 360 degrees, at least the minimum angle when it has a value. */
    private void calcAngles() {
        int count = 0;
        float sum = 0f;
        for (IPieDataSet set : mData.getDataSets()) {
            count += set.getEntryCount();
            sum += set.getYSum();
        }
        mDrawAngles = new float[count];
        mAbsoluteAngles = new float[count];
        int cnt = 0;
        for (IPieDataSet set : mData.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                float value = set.getEntryForIndex(j).getY();
                float angle = sum == 0f ? 0f : value / sum * 360f;
                // A value below the minimum angle is raised to it without shrinking any other
                // slice, so the angles can add up to more than 360. The library instead takes the
                // extra from the larger slices.
                if (value > 0f && angle < mMinAngleForSlices) angle = mMinAngleForSlices;
                mDrawAngles[cnt] = angle;
                mAbsoluteAngles[cnt] = (cnt == 0 ? 0f : mAbsoluteAngles[cnt - 1]) + angle;
                cnt++;
            }
        }
    }

    @Override
    protected void drawChart(Canvas canvas) {
        mRenderer.drawData(canvas);
        mRenderer.drawValues(canvas);
        MPPointF center = getCenterCircleBox();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mCenterTextColor);
        paint.setTextSize(mCenterTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mCenterText.toString(), center.x, center.y, paint);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        MPPointF center = getCenterCircleBox();
        float dx = x - center.x;
        float dy = y - center.y;
        if (Math.sqrt(dx * dx + dy * dy) > getRadius()) return null;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - mRotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        float[] absolute = getAbsoluteAngles();
        for (int i = 0; i < absolute.length; i++) {
            if (angle < absolute[i]) return new Highlight(i, mData.getDataSetByIndex(0).getEntryForIndex(i).getY(), 0);
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        return mData.getDataSetByIndex(h.getDataSetIndex()).getEntryForIndex((int) h.getX());
    }
}
