/*
 * A ViewPager that ignores all touch input, so its pages change only through code such as
 * setCurrentItem, never by swiping.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class ScrollDisabledViewpager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Returning false here passes drags through to the child pages.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean{
        return false
    }
}
