/*
 * Shows a week calendar of events read from the local event store, opens the event screen when an
 * event or a future empty slot is tapped, and snaps sideways scrolling to whole weeks. onResume
 * resets the month counters and asks the view to refresh. The view then calls the month-change
 * listener, whose first call in each cycle of three can start a background load of a window of
 * months into weekViewEvents. Every call returns that month's events from the cached list. The
 * WeekView extension property pauses sideways scrolling by keeping the saved speed in a view tag.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.ixrebex.sophalcrm.EventActivity
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.EventSimple
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.parser
import com.ixrebex.sophalcrm.webapi.WebService
import org.jetbrains.anko.doAsync
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class WeekFragment : Fragment() {
    var mWeekView: WeekView? = null
    /**
     * Counts month-change calls in cycles of three (0, 1, 2), and a load may only start on a call
     * made while it is 0.
     */
    private var countmonth = 0
    /**
     * Month number of the last call that started a load, or -1 since the last reset, so a call for
     * the same month does not reload.
     */
    private var currentmonth = -1

    var weekViewEvents: MutableList<WeekViewEvent> = mutableListOf()

    companion object {
        private const val ARG_SECTION_NUMBER = "1"

        @JvmStatic
        fun newInstance(sectionNumber: Int): WeekFragment {
            val fragment = WeekFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before the refresh so month titles, and any date format created afterwards, use the
        // French locale and its Monday-first week.
        Locale.setDefault(Locale.FRANCE)
        handle_events()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_week, container, false)?.apply {
            mWeekView = findViewById<WeekView>(R.id.weekView)

            // Set an action when any event is clicked.
            mWeekView?.setOnEventClickListener(mEventClickListener)

            // The week view has infinite scrolling horizontally. We have to provide the events of a
            // month every time the month changes on the week view.
            mWeekView?.setMonthChangeListener(mMonthChangeListener)

            mWeekView?.setScrollListener(mScrollChangeListener)

            // Set an action when an empty slot is clicked.
            mWeekView?.setEmptyViewClickListener(mEmptyViewClickListener)
            mWeekView?.setDateTimeInterpreter(WeekDateTimeInterpreter())

            mWeekView?.goToHour(8.0)
        }
    }

    private fun reinitCountmonth() {
        countmonth = 0
        currentmonth = -1
    }

    fun handle_events() {
        if (mWeekView == null) return
        // Resetting the counters lets the month-change calls triggered by notifyDatasetChanged
        // start a fresh load, even for the month already loaded.
        reinitCountmonth()
        mWeekView?.notifyDatasetChanged()
    }

    fun getWeekViewEvents(newYear: Int, newMonth: Int) {
        // Gathered in a new list that replaces the shown one only once complete, so the week view
        // never reads a list this thread is still filling.
        val weekEvents: MutableList<WeekViewEvent> = mutableListOf()

        // Listener months start at 1 and Calendar months at 0, so newMonth 5 gives a start on the
        // 1st of April (index 3) and an end on the 1st of July (index 6). The lenient Calendar
        // rolls index -1 (newMonth 1) to December of the year before, and index 13 (newMonth 12)
        // to February of the next year.
        val start = Calendar.getInstance()
        start[Calendar.DAY_OF_MONTH] = 1
        start[Calendar.MONTH] = newMonth - 2
        start[Calendar.YEAR] = newYear

        val fmt = SimpleDateFormat("yyyy-MM-dd")
        val startdate = fmt.format(start.time)

        start[Calendar.MONTH] = newMonth + 1
        start[Calendar.YEAR] = newYear
        val enddate = fmt.format(start.time)

        val events: List<EventSimple> = Event.getEventsDBBetween(startdate, enddate)

        val fmt1 = SimpleDateFormat("yyyy-MM-dd HH:mm")

        events.forEach {
            val startTime: Calendar = Calendar.getInstance()
            val endTime: Calendar = Calendar.getInstance()
            // Both times are moved one hour later. When the end falls before the start, the end
            // becomes 23:59 of the due day without that shift, because parsing stops where the
            // pattern ends and leaves the seconds unread.
            startTime.time = fmt1.parse(it.startdate + " " + it.starttime)
            startTime.add(Calendar.HOUR, 1)
            endTime.time = fmt1.parse(it.datedue + " " + it.endtime)
            endTime.add(Calendar.HOUR, 1)
            if (endTime.time < startTime.time) endTime.time = fmt1.parse(it.datedue + " " + "23:59:00")
            // The numeric id is the event's id with the TABID.EVENT prefix removed, and the click
            // listener adds the prefix back to look the event up.
            val event = WeekViewEvent(it.id.removePrefix(TABID.EVENT.stringvalue).toLong(), it.comptename, startTime, endTime)
            weekEvents.add(event)
        }
        weekViewEvents = weekEvents
    }

    private fun getEvents(newYear: Int, newMonth: Int): List<WeekViewEvent> {
        val list: MutableList<WeekViewEvent> = ArrayList()
        for (event in weekViewEvents) {
            // Only the start time is tested, so an event is listed under the month it starts in,
            // and newMonth - 1 converts the listener's month to a Calendar index.
            if (event.startTime[Calendar.MONTH] == newMonth - 1 && event.startTime[Calendar.YEAR] == newYear) {
                list.add(event)
            }
        }
        return list
    }

    /**
     * One refresh makes the view call this for several months in turn, and only the call at count
     * 0 starts a load, and only when its month differs from the last one loaded. Each call returns
     * at once from the cached list, which may still hold the previous window. The refresh posted
     * after the load calls in again, and because currentmonth now matches, that pass only reads
     * the new list.
     */
    private val mMonthChangeListener = MonthLoader.MonthChangeListener { newYear, newMonth ->
        if (countmonth == 0 && currentmonth != newMonth) {
            currentmonth = newMonth
                doAsync {
                    MainActivity.getInstance().runOnUiThread {
                        // The progress overlay is changed on the UI thread while the database read
                        // runs on the background thread.
                        Utils.animateView(MainActivity.getInstance(), WebService.getInstance().progressOverlay, View.VISIBLE, 0.4f, 200)
                    }
                    getWeekViewEvents(newYear, newMonth)
                    // The overlay is hidden and the view refreshed even when the window is empty.
                    MainActivity.getInstance().runOnUiThread {
                        Utils.animateView(MainActivity.getInstance(), WebService.getInstance().progressOverlay, View.GONE, 0f, 200)
                        mWeekView?.notifyDatasetChanged()
                    }
                }
        }
        countmonth++
        // The counter is reset after every third call
        if (countmonth == 3) countmonth = 0
        getEvents(newYear, newMonth)
    }

    private val mScrollChangeListener = WeekView.ScrollListener { newFirstVisibleDay, oldFirstVisibleDay ->
        mWeekView?.apply {
            if (!isScrollHorizontalDisable) {
                // today is the same Calendar object as newFirstVisibleDay, so moving it to the
                // Sunday of its calendar week also changes the day the title below reads. Which
                // week that is depends on the locale's first weekday.
                val today = newFirstVisibleDay
                today[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
                // Scrolling forward keeps that Sunday. Otherwise the target is one week earlier,
                // and on the first call it is one week earlier when the current date is not a
                // Sunday.
                if (oldFirstVisibleDay != null) {
                    if (today.timeInMillis > oldFirstVisibleDay.timeInMillis) {
                        today.timeInMillis = today.timeInMillis
                    } else {
                        // Go back one week
                        today.timeInMillis -= DateUtils.WEEK_IN_MILLIS
                    }
                } else if (Calendar.getInstance()[Calendar.DAY_OF_WEEK] != Calendar.SUNDAY)
                    today.timeInMillis -= DateUtils.WEEK_IN_MILLIS
                mWeekView?.goToDate(today)
                // For 500 ms after goToDate, later scroll calls skip the snapping and sideways
                // dragging has no effect.
                isScrollHorizontalDisable = true
                Handler().postDelayed({ isScrollHorizontalDisable = false }, 500)
            }
        }
        var title: String? = newFirstVisibleDay.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        if (title != null) {
            // Builds the capitalised month name in the default locale, two spaces, and the year.
            // view!! requires the fragment's view to exist whenever the week view reports a
            // scroll.
            title = title.capitalize() + "  " + newFirstVisibleDay[Calendar.YEAR]
            view!!.findViewById<TextView>(R.id.text_month).text = title
        }
    }

    private val mEventClickListener = WeekView.EventClickListener { event, eventRect ->
        val myIntent = Intent(MainActivity.getInstance(), EventActivity::class.java)
        // Reverses the id conversion made when loading; when no event is found, the activity still
        // opens, but without the event extra.
        val ev: Event? = Event.getEvent(TABID.EVENT.stringvalue + event.id)
        ev?.let { myIntent.putExtra("event", it) }
        startActivity(myIntent)
    }

    private val mEmptyViewClickListener = WeekView.EmptyViewClickListener { time ->
        if (time.timeInMillis > Calendar.getInstance().timeInMillis) {
            val myIntent = Intent(MainActivity.getInstance(), EventActivity::class.java)
            myIntent.putExtra("starttime", parser.format(time.time))
            startActivity(myIntent)
        }
    }
}

/**
 * While true, the view does not scroll sideways; the scrolling speed it had comes back after.
 */
var WeekView.isScrollHorizontalDisable: Boolean
    get() = getTag(R.id.weekView) != null
    set(value) {
        // Returning on an unchanged value stops a second disable from saving 0 as the speed to
        // restore.
        if (value == isScrollHorizontalDisable) return
        if (value) {
            // The tag keyed by R.id.weekView holds the speed while scrolling is disabled, and its
            // presence is what the getter reads as disabled.
            setTag(R.id.weekView, xScrollingSpeed)
            xScrollingSpeed = 0f
        } else {
            xScrollingSpeed = getTag(R.id.weekView) as Float
            setTag(R.id.weekView, null)
        }
    }
