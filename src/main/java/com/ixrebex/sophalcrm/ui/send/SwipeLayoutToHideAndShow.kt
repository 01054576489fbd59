package com.ixrebex.sophalcrm.ui.send

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Slides the order's header panel away to show the product list, and back: by the pull and drop
 * buttons, or by a swipe on the header longer than the threshold in one of the given directions.
 */
class SwipeLayoutToHideAndShow {
    enum class SwipeDirection { topToBottom, bottomToTop }

    private var infoHolder: View? = null
    private var productHolder: View? = null

    @SuppressLint("ClickableViewAccessibility")
    fun initialize(infoHolder: View, productHolder: View, directions: List<SwipeDirection>, threshold: Int) {
        this.infoHolder = infoHolder
        this.productHolder = productHolder
        // Set on each press and read on the release that follows.
        var downY = 0f
        infoHolder.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> downY = event.y
                MotionEvent.ACTION_UP -> {
                    // The value is positive when the finger moved up. For example, a press at 400
                    // and a release at 250 give 150, which passes a threshold of 100 as
                    // bottomToTop.
                    val moved = downY - event.y
                    if (moved > threshold && SwipeDirection.bottomToTop in directions) reveal()
                    if (-moved > threshold && SwipeDirection.topToBottom in directions) revealBack()
                }
            }
            // Returning true on ACTION_DOWN is what lets ACTION_UP reach this listener.
            true
        }
    }

    fun reveal() {
        infoHolder?.visibility = View.GONE
        productHolder?.visibility = View.VISIBLE
    }

    /**
     * Only the header comes back; the product list keeps whatever visibility it has.
     */
    fun revealBack() {
        infoHolder?.visibility = View.VISIBLE
    }

    fun cancel() {
        // Only the swipe stops; reveal and revealBack still work when called directly.
        infoHolder?.setOnTouchListener(null)
    }
}
