/*
 * Shows cached calendar events in a WeekView and opens EventActivity from taps. The week view asks
 * the month change listener for each month. The first call of a group can start a background load
 * from Event.getEventsDBBetween into weekViewEvents. That load ends with notifyDatasetChanged, so
 * the listener runs again and returns the cached events. onResume calls handle_events unless a
 * click listener set nextScreenBlock; handle_events clears the month bookkeeping so the next round
 * reloads. gotoDate reads the same cached list.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.ixrebex.sophalcrm.EventActivity
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.parser
import com.ixrebex.sophalcrm.webapi.WebService
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import org.jetbrains.anko.doAsync

/**
 * Added to an event's start hour by gotoDate; being negative, it moves the scroll target earlier.
 */
val HOURDECALAGE = -5

/**
 * A simple [Fragment] subclass.
 * Use the [DayFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DayFragment : Fragment() {
    /**
     * Counts month change calls in groups of three; only a call made at 0 may start a load.
     */
    private var countmonth = 0
    /**
     * Read in onAttach, before onCreateView uses it to change margins and set the X scrolling
     * speed to zero.
     */
    private var isInCalendar: Boolean = false
    private lateinit var mTvDayFragment: TextView

    /**
     * Horizontal scrolling is locked for 500 ms after each change of first visible day, then the
     * month title is rewritten.
     */
    private val mScrollChangeListener : WeekView.ScrollListener  = WeekView.ScrollListener { newFirstVisibleDay, oldFirstVisibleDay ->
        mWeekView?.isScrollHorizontalDisable = true
        Handler().postDelayed({
            mWeekView?.isScrollHorizontalDisable = false
        }, 500)

        // The title is the capitalised month name, two spaces and the year, for example "Mars"
        // under the French default set in onResume.
        newFirstVisibleDay.getDisplayName(Calendar.MONTH,Calendar.LONG, Locale.getDefault())?.let {
            val text = it.capitalize() + "  " +
                    newFirstVisibleDay.get(Calendar.YEAR)
            getView()!!.findViewById<TextView>(R.id.text_month)!!.setText(text)
        }
    }


    fun gotoDate(date: Calendar) {
        if (mWeekView == null)
            return

        mWeekView?.goToDate(date)
        // Scroll to the earliest event of that day, shifted by HOURDECALAGE and not before 8h
        var hour = 0.0
        // Only events starting on the same day, month and year as date count; with none, the
        // scroll hour is left as it was.
        for (event in weekViewEvents) {
            if (event.startTime[Calendar.DAY_OF_MONTH] == date[Calendar.DAY_OF_MONTH] && event.startTime[Calendar.MONTH] == date[Calendar.MONTH]
               && event.startTime[Calendar.YEAR] == date[Calendar.YEAR]) {
                var startHour = event.startTime[Calendar.HOUR_OF_DAY].toDouble() + HOURDECALAGE
                if ((startHour) < 8.0) startHour = 8.0
                // A value of 0.0 means nothing has matched yet, and the 8.0 floor keeps any match
                // above it. Events at 10h and 14h give 8.0 (5 raised to 8) and 9.0, so the view
                // ends at 8h.
                if (startHour < hour || hour == 0.0) {
                    hour = startHour
                    mWeekView?.goToHour(hour)
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The date formatters and the month title read this default through Locale.getDefault().
        Locale.setDefault(Locale.FRANCE)
        // A click listener sets nextScreenBlock before opening EventActivity, so the resume on
        // return skips one reload and clears the flag.
        if (!nextScreenBlock)
            handle_events()
        else nextScreenBlock = false
    }

    private var mWeekView: WeekView? = null
    var nextScreenBlock = false

    private fun reinitCountmonth() {
        countmonth = 0
        // Setting -1 makes the next month change call differ from currentmonth, so a new load
        // starts.
        currentmonth = -1
    }

    private fun getEvent(eventId: String): Event? {
        return Event.getEvent(eventId)
    }

    private fun getEvents(newYear: Int, newMonth: Int): MutableList<WeekViewEvent> {
        val ret: MutableList<WeekViewEvent> = ArrayList()
        for (event in weekViewEvents) {
            // newMonth is 1-based while Calendar.MONTH is 0-based; newMonth 3 matches events
            // starting in March of newYear.
            if (event.startTime[Calendar.MONTH] == newMonth - 1 && event.startTime[Calendar.YEAR] == newYear)
                ret.add(event)
        }
        return ret
    }


    /**
     * A load starts only at countmonth 0 and for a month other than currentmonth. The call made by
     * notifyDatasetChanged for that month then just returns cached events.
     */
    private val mMonthChangeListener: MonthLoader.MonthChangeListener = MonthLoader.MonthChangeListener { newYear, newMonth ->
        if (countmonth == 0 && currentmonth != newMonth) {
                currentmonth = newMonth
                doAsync {
                    MainActivity.getInstance().runOnUiThread {
                        Utils.animateView(MainActivity.getInstance(), WebService.getInstance().progressOverlay, View.VISIBLE, 0.4f, 200)
                    }
                    getWeekViewEvents(newYear, newMonth)
                    MainActivity.getInstance().runOnUiThread {
                        Utils.animateView(MainActivity.getInstance(), WebService.getInstance().progressOverlay, View.GONE, 0.0f, 200)
                        mWeekView?.notifyDatasetChanged()
                    }
                }

            }

            // Every call is counted, and the count wraps back to 0 after the third.
            countmonth++

        if (countmonth == 3)
            countmonth = 0
        // While a load is still running, this returns the previous list until notifyDatasetChanged
        // asks again.
        getEvents(newYear, newMonth)

    }

    private var currentmonth = -1

    fun handle_events() {
        if (mWeekView == null)
            return

        reinitCountmonth()
        mWeekView?.notifyDatasetChanged()
    }

    /**
     * Replaced whole by getWeekViewEvents on a background thread; getEvents and gotoDate read it
     * on the UI thread.
     */
    private var weekViewEvents: MutableList<WeekViewEvent> = ArrayList()

    private fun getWeekViewEvents(newYear: Int, newMonth: Int) {
        // The events are gathered in a new list that replaces the shown one only once complete,
        // so the week view never reads a list this thread is still filling.
        val events: MutableList<WeekViewEvent> = ArrayList()

        // The window runs from the first of the month before newMonth to the first of the month
        // two after it. For newMonth 5 that is April 1 to July 1; lenient Calendar carries month 0
        // back into the previous year.
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.MONTH, newMonth - 2)
        cal.set(Calendar.YEAR, newYear)
        val df = SimpleDateFormat("yyyy-MM-dd")

        var qtdate = df.format(cal.time)
        cal.set(Calendar.MONTH, newMonth + 1)
        cal.set(Calendar.YEAR, newYear)
        var qtdate2 = df.format(cal.time)

        var initevents = Event.getEventsDBBetween(qtdate, qtdate2)

        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
        for (i in initevents.indices) {
            var startTime = Calendar.getInstance()
            var endTime = Calendar.getInstance()

            startTime.time = formatter.parse("${initevents.get(i).startdate} ${initevents.get(i).starttime}")!!
            // Start and end are both shifted one hour later.
            startTime.add(Calendar.HOUR, 1)

            endTime.time = formatter.parse("${initevents.get(i).datedue} ${initevents.get(i).endtime}")!!
            endTime.add(Calendar.HOUR, 1)
            // An end before its start becomes 23:59 on datedue, without the one-hour shift; the
            // pattern parses only up to HH:mm, so the trailing ":00" is ignored.
            if (endTime.time < startTime.time) {
                endTime.time = formatter.parse("${initevents.get(i).datedue} 23:59:00")!!
            }

            // The id is the numeric remainder after the TABID.EVENT prefix, and the click listener
            // adds the prefix back to look the event up. A non-numeric remainder makes toLong
            // throw.
            val event = WeekViewEvent(initevents.get(i).id.removePrefix(TABID.EVENT.stringvalue).toLong(), initevents.get(i).comptename, startTime, endTime)
            events.add(event)
        }
        weekViewEvents = events
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        arguments?.let {
            isInCalendar = it.getBoolean(ARG_FROM_MAIN)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_day, container, false)

        // Set up week view listeners
        mWeekView = view.findViewById<WeekView>(R.id.weekView)
        mWeekView?.setOnEventClickListener(mEventClickListener)
        mWeekView?.setMonthChangeListener(mMonthChangeListener)
        mWeekView?.setScrollListener(mScrollChangeListener)
        mWeekView?.setEmptyViewClickListener(mEmptyViewClickListener)
        mWeekView?.setDateTimeInterpreter(DayDateTimeInterpreter())

        // Starts scrolled to 8h until gotoDate moves it.
        mWeekView?.goToHour(8.0)
        if (isInCalendar) {
            mTvDayFragment = view.findViewById<TextView>(R.id.text_month)
            var paramsText = mTvDayFragment.layoutParams as ConstraintLayout.LayoutParams
            paramsText.setMargins(0,0,0,0)
            var params = mWeekView?.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0,160,0,0)
            mWeekView?.setXScrollingSpeed(0.0f)
        }
        return view
    }

    // 빈 곳 클릭 시
    private val mEmptyViewClickListener: WeekView.EmptyViewClickListener = WeekView.EmptyViewClickListener { time ->
        if (time.timeInMillis > Calendar.getInstance().timeInMillis) {
            // Only taps on a time later than now open EventActivity, which gets that time as the
            // "starttime" extra formatted by parser.
            val intent = Intent(MainActivity.getInstance(), EventActivity::class.java)
            intent.putExtra("starttime", parser.format(time.time))
            nextScreenBlock = true
            startActivity(intent)
        }
    }

    // 일정 클릭 시
    private val mEventClickListener: WeekView.EventClickListener = WeekView.EventClickListener { event, eventRect ->
        val intent = Intent(MainActivity.getInstance(), EventActivity::class.java)
        val clickedEvent = getEvent(TABID.EVENT.stringvalue + event.id)
        // An id with no stored Event opens EventActivity without the "event" extra.
        if (clickedEvent != null)
            intent.putExtra("event", clickedEvent)
        nextScreenBlock = true
        startActivity(intent)
    }


    companion object {
        private const val ARG_SECTION_NUMBER = "2"
        private const val ARG_FROM_MAIN = "Is from main"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment DayFragment.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int, isfromMain: Boolean): DayFragment {
            return DayFragment().apply {
                arguments = Bundle().apply {
                    // onAttach reads the boolean back into isInCalendar.
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                    putBoolean(ARG_FROM_MAIN, isfromMain)
                }
            }
        }
    }
}
