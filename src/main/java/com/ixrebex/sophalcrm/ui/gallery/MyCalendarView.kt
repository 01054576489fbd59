@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ixrebex.sophalcrm.ui.gallery

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.EventDay
import com.applandeo.materialcalendarview.listeners.OnCalendarPageChangeListener
import com.applandeo.materialcalendarview.listeners.OnDayClickListener
import com.applandeo.materialcalendarview.utils.CalendarProperties
import java.util.Calendar

/**
 * Month calendar built with its own properties, so the fragment can reach them; the calendar
 * class itself cannot be extended, and its constructor that takes properties is library-internal.
 */
class MyCalendarView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    // Events are on, as the library sets them for a classic calendar it inflates itself.
    val mCalendarProperties = CalendarProperties(context).apply { eventsEnabled = true }
    /**
     * The calendar is built on this properties object, and mCalendarProperties holds the same
     * object, which is why the tests can read eventDays and onDayClickListener from it.
     */
    private val calendarView = CalendarView(context, null, 0, mCalendarProperties)

    init {
        // The calendar is the only child, so this frame shows the calendar and nothing else.
        addView(calendarView)
    }

    /**
     * Read from the calendar on each call, so it always follows the page being shown.
     */
    val currentPageDate: Calendar
        get() = calendarView.currentPageDate

    fun setOnDayClickListener(listener: OnDayClickListener) = calendarView.setOnDayClickListener(listener)

    /**
     * The Kotlin lambda is wrapped in the library's listener interface so callers pass a plain
     * function. The forward listener below works the same way.
     */
    fun setOnPreviousPageChangeListener(listener: () -> Unit) =
        calendarView.setOnPreviousPageChangeListener(object : OnCalendarPageChangeListener {
            override fun onChange() = listener()
        })

    fun setOnForwardPageChangeListener(listener: () -> Unit) =
        calendarView.setOnForwardPageChangeListener(object : OnCalendarPageChangeListener {
            override fun onChange() = listener()
        })

    fun setEvents(events: List<EventDay>) = calendarView.setEvents(events)
}
