package com.ixrebex.sophalcrm.ui.gallery

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.applandeo.materialcalendarview.EventDay
import com.applandeo.materialcalendarview.listeners.OnDayClickListener
import com.applandeo.materialcalendarview.utils.AppearanceUtils
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Event
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * Fragment showing the month calendar with markers for days that have events.
 */
class MonthFragment : Fragment() {

    private var calendarView: MyCalendarView? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false so the pager can add the view itself; the container is
        // kept for the day-click handler below.
        val root = inflater.inflate(R.layout.fragment_month, container, false)
        AppearanceUtils.setAbbreviationsLabels(root, Color.BLACK, Calendar.SUNDAY)

        calendarView = root.findViewById<MyCalendarView>(R.id.calendarView)
        // Only the first page's date is touched, so the week start on other pages is whatever the
        // calendar applies itself.
        calendarView?.mCalendarProperties?.firstPageCalendarDate?.firstDayOfWeek = Calendar.SUNDAY
        calendarView?.setOnDayClickListener(object : OnDayClickListener {
            override fun onDayClick(eventDay: EventDay) {
                // The calendar lives inside the parent ViewPager, so:
                // 1. reach the parent: (container as ViewPager)
                // 2. switch to the day page (2)
                // 3. get the DayFragment instance and show the selected day there
                val pager = container as ViewPager
                // The page must be switched before instantiateItem so the adapter hands back the
                // same DayFragment that is now shown.
                pager.setCurrentItem(2)                                             // <-- change page to DayFragment
                val adapter = pager.adapter
                // instantiateItem returns the existing fragment for position 2 when the pager
                // already holds one, otherwise it creates it.
                val obj = adapter?.instantiateItem(pager, 2)
                val dayFragment = obj as DayFragment                                // <-- get instance of DayFragment
                val ca = eventDay.calendar                                          // <-- get the selected calendar day
                dayFragment.gotoDate(ca)                                            // <-- go to this day in DayFragment
            }
        })

        // Each month change reloads the markers, because only one month's events are loaded at a
        // time.
        calendarView?.setOnPreviousPageChangeListener {
            handle_events()
        }
        calendarView?.setOnForwardPageChangeListener {
            handle_events()
        }

        return root
    }

    companion object {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private const val ARG_SECTION_NUMBER = "0"

        @JvmStatic
        fun newInstance(sectionNumber: Int): MonthFragment {
            return MonthFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reload on every resume so markers reflect events added or changed while the fragment was
        // hidden.
        handle_events()
    }

    fun handle_events(){
        // Skip when called before onCreateView has set up the calendar, for example from the
        // adapter.
        if (calendarView == null) return
        val eventDays: ArrayList<EventDay> = ArrayList<EventDay>()

        val currentPageDate = calendarView?.currentPageDate?.time
        val sqlDate = SimpleDateFormat("yyyy-MM-dd")

        // With no page date the start bound falls back to an empty string while the end bound
        // still uses today plus one month.
        val startDate = if (currentPageDate != null) sqlDate.format(currentPageDate) else ""
        val calendar = Calendar.getInstance()
        if (currentPageDate != null) calendar.time = currentPageDate
        // The end bound is one month after the page date, e.g. page 2024-03-01 gives the range
        // 2024-03-01 to 2024-04-01.
        calendar.add(Calendar.MONTH, 1)
        val endDate = sqlDate.format(calendar.time)

        for (nbrEvent in Event.getNbrEventsDBBetween(startDate, endDate)){
            // nbrEvent[0] = date, nbrEvent[1] = number of events on that day.
            val dayCalendar = Calendar.getInstance()
            val day = sqlDate.parse(nbrEvent[0])
            if (day != null) dayCalendar.time = day
            val nbr = nbrEvent[1].toInt()
            // More than one event gets the two-icon marker, exactly one gets the single icon, and
            // zero or negative counts get no marker.
            if (nbr > 1) {
                eventDays.add(EventDay(dayCalendar, R.drawable.calendar_two_icons))
            } else if (nbr == 1) {
                eventDays.add(EventDay(dayCalendar, R.drawable.calendar_one_icon))
            }
        }
        // The whole marker list is replaced, so days from the previous month do not keep their
        // icons.
        calendarView?.setEvents(eventDays)
    }
}
