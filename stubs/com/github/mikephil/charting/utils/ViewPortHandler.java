/* Stand-in for MPAndroidChart (not served here): only what the app calls, drawn plainly. */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The area a chart draws its content in: the view less the extra offsets. */
public class ViewPortHandler {
    protected final RectF mContentRect = new RectF();

    public void setChartDimens(float width, float height, float left, float top, float right, float bottom) {
        mContentRect.set(left, top, width - right, height - bottom);
    }

    public RectF getContentRect() { return mContentRect; }
}
