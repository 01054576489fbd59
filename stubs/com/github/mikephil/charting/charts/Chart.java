/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Keeps its data, draws it with drawChart, its description and legend below; a tap selects a value. */
public abstract class Chart<T extends ChartData<?>> extends View {
    /**
     * Draws the data in drawChart, then the description and legend entries stacked up from the
     * bottom left. Unlike the library, only entries given to setCustom appear in the legend, and
     * the no-data text is drawn from the left edge rather than centred.
     */
    protected T mData;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected String mNoDataText = "No chart data available.";
    protected OnChartValueSelectedListener mSelectionListener;
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float[] mExtraOffsets = new float[4];

    public Chart(Context context) { super(context); }

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public T getData() { return mData; }

    public void setData(T data) {
        mData = data;
        invalidate();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public String getNoDataText() { return mNoDataText; }
    public void setNoDataText(String text) { mNoDataText = text; }
    public ChartAnimator getAnimator() { return mAnimator; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
        mViewPortHandler.setChartDimens(getWidth(), getHeight(), left, top, right, bottom);
    }

    /**
     * Only redraws the chart. The phases stay at 1, so the chart appears at once, whereas the
     * library animates them over the given durations.
     */
    public void animateXY(int durationX, int durationY, Easing.EasingFunction easingX, Easing.EasingFunction easingY) {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h, mExtraOffsets[0], mExtraOffsets[1], mExtraOffsets[2], mExtraOffsets[3]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(mDescription.getTextSize());
        if (mData == null) {
            canvas.drawText(mNoDataText, 10f, getHeight() / 2f, mTextPaint);
            return;
        }
        drawChart(canvas);
        float y = getHeight() - 5f;
        if (mDescription.isEnabled()) canvas.drawText(mDescription.getText(), 10f, y, mTextPaint);
        for (LegendEntry entry : mLegend.getEntries()) {
            y -= mTextPaint.getTextSize() + 4f;
            mTextPaint.setColor(entry.formColor);
            canvas.drawText(entry.label, 10f, y, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mData != null && mSelectionListener != null) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            if (h == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(getEntryForHighlight(h), h);
        }
        return true;
    }

    /** The entry under the touch point, or null when the point hits no value. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected abstract Entry getEntryForHighlight(Highlight h);

    protected abstract void drawChart(Canvas canvas);

    protected float contentLeft() { return mViewPortHandler.getContentRect().left; }
    protected float contentWidth() { return mViewPortHandler.getContentRect().width(); }
    protected float contentTop() { return mViewPortHandler.getContentRect().top; }
    protected float contentHeight() { return mViewPortHandler.getContentRect().height(); }
}
