/*
 * These Robolectric tests cover the home charts, the month calendar, the week view, the visit list
 * and the tour. setUp opens the calendar entry and waits until four events are stored, so every
 * test starts with the server's visits loaded. The file-level suppression lets the tests read
 * members that are not public, such as the calendar's properties and listeners, and call them
 * directly instead of simulating touches.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ixrebex.sophalcrm

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.RectF
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.applandeo.materialcalendarview.EventDay
import com.google.android.material.navigation.NavigationView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.RadarChart
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.Product
import com.ixrebex.sophalcrm.ui.gallery.DayFragment
import com.ixrebex.sophalcrm.ui.gallery.MyCalendarView
import com.ixrebex.sophalcrm.ui.home.HomeFragment
import com.ixrebex.sophalcrm.util.onlyDateParser
import com.ixrebex.sophalcrm.util.parser
import com.ixrebex.sophalcrm.util.parserDate
import com.ixrebex.sophalcrm.webapi.WebService
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeCalendarTest : MainScreenTest() {

    @Before
    fun setUp() {
        server.open(main, R.id.nav_gallery)
        // Four is the number of visits the test server provides.
        TestServer.waitUntil { Event.getEventsDB().size == 4 }
    }

    /**
     * The result keeps the current time of day, so day(0) is now.
     */
    private fun day(offset: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }

    /**
     * This reads the y value of every entry in the chart's first data set, in order.
     */
    private fun values(chart: com.github.mikephil.charting.charts.Chart<*>): List<Float> {
        val set = chart.data!!.dataSets[0] as com.github.mikephil.charting.data.DataSet<*>
        return (0 until set.entryCount).map { set.getEntryForIndex(it).y }
    }

    @Test
    fun homeChartsCountStoredAccountsAndVisits() {
        server.open(main, R.id.nav_home)
        assertEquals(listOf(3f, 1f), values(main.findViewById<PieChart>(R.id.pieChart)))
        assertEquals(listOf(25f, 50f, 25f), values(main.findViewById<BarChart>(R.id.barChart)))
        assertEquals(listOf(1f, 1f, 1f), values(main.findViewById<PieChart>(R.id.visitsPieChart)))
        val radar = main.findViewById<RadarChart>(R.id.ratingRadarChart)
        assertEquals(listOf(2f, 1f), values(radar))
        // The radar's first axis position is labelled "A".
        assertEquals("A", radar.xAxis.valueFormatter.getAxisLabel(0f, radar.xAxis))

        // Emptying the products table lets the test check that a refresh loads them again.
        main.db.execSQL("DELETE FROM products")
        main.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).let {
            // The refresh listener is read from SwipeRefreshLayout's private field, because there
            // is no public getter, and then invoked as a pull would.
            val listener = it.javaClass.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(it) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        TestServer.waitUntil { Product.getProductsDB().size == 3 }
    }

    @Test
    fun monthMarksVisitDaysAndOpensTheTappedDay() {
        server.open(main, R.id.nav_gallery)
        val calendar = main.findViewById<MyCalendarView>(R.id.calendarView)
        // Marked days are formatted without the time, so today matches whatever its hour.
        val marked = calendar.mCalendarProperties.eventDays.map { onlyDateParser.format(it.calendar.time) }
        assertTrue(marked.contains(onlyDateParser.format(day(0).time)))
        // Tapping a day three days ahead moves the pager to page 2.
        calendar.mCalendarProperties.onDayClickListener!!.onDayClick(EventDay(day(3)))
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun weekShowsVisitsAndTapsOpenVisits() {
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // Page 1 holds the week view; the idle gives its fragment time to be created.
        pager.currentItem = 1
        TestServer.idle(500)
        val week = pager.findViewById<WeekView>(R.id.weekView)
        val today = day(0)
        // The first call starts loading; WeekView months are 1-based, hence the +1 on Calendar's
        // 0-based month.
        week.monthChangeListener!!.onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1)
        var shown: List<WeekViewEvent> = emptyList()
        // The month is asked for again until the loaded visit with id 3 appears.
        TestServer.waitUntil {
            shown = week.monthChangeListener!!.onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1)
            shown.any { it.id == 3L }
        }
        week.eventClickListener!!.onEventClick(shown.first { it.id == 3L }, RectF())
        val edit = shadowOf(main).nextStartedActivity
        // The started activity receives the stored Event, whose id is "18x3" while the week view
        // uses 3.
        assertEquals("18x3", (edit.getSerializableExtra("event") as Event).id)

        val slot = day(2).apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        // A free slot two days ahead starts an activity whose starttime is that slot in parser's
        // format.
        week.emptyViewClickListener!!.onEmptyViewClicked(slot)
        assertEquals(parser.format(slot.time), shadowOf(main).nextStartedActivity.getStringExtra("starttime"))
        // A slot in the past starts nothing.
        week.emptyViewClickListener!!.onEmptyViewClicked(day(-2))
        assertEquals(null, shadowOf(main).nextStartedActivity)

        // Months with no visit at all still end their loading.
        repeat(3) { week.monthChangeListener!!.onMonthChange(today.get(Calendar.YEAR) + 2, (today.get(Calendar.MONTH) + 6) % 12 + 1) }
        Thread.sleep(300)
        // The overlay must return to GONE even though every request found nothing.
        TestServer.waitUntil { WebService.getInstance().progressOverlay!!.visibility == View.GONE }
    }

    @Test
    fun leavingTheCalendarAtOnceIsHarmless() {
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // The test switches to home right after opening the calendar, before the calendar's
        // loading can finish.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_gallery))
        main.onNavigationItemSelected(menu.findItem(R.id.nav_home))
        TestServer.idle(500)
        // The last child fragment is HomeFragment, so the late calendar work replaced nothing.
        assertTrue(main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.last() is HomeFragment)
    }

    @Test
    fun listFiltersByStatusSearchAndRange() {
        // An account whose id ends another's takes no visit of the other.
        main.db.execSQL("INSERT INTO comptes (accountid, accountname, industry) VALUES ('1', 'CABINET UN', 'Médecin')")
        // The inserted account with id '1' adds no visits: the count stays four.
        assertEquals(4, Event.getEventsDBBetween("2000-01-01", "2100-01-01").size)
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // Page 3 holds the visit list.
        pager.currentItem = 3
        TestServer.idle(800)
        val list = main.findViewById<RecyclerView>(R.id.visite_listview)
        val names = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.visitName).text.toString() } }
        // With the default filters one visit shows; ticking held and not held raises it to three.
        TestServer.waitUntil { list.adapter!!.itemCount == 1 }
        main.findViewById<CheckBox>(R.id.visit_held_cb).isChecked = true
        main.findViewById<CheckBox>(R.id.visit_notHeld_cb).isChecked = true
        TestServer.waitUntil { list.adapter!!.itemCount == 3 }
        // A name search keeps only the matching account's visit.
        main.findViewById<EditText>(R.id.visite_search).setText("ENNOUR")
        TestServer.waitUntil { list.adapter!!.itemCount == 1 }
        TestServer.idle(100)
        assertEquals(listOf("PHARMACIE ENNOUR"), names())
        // A date typed in the shown dd/MM/yyyy form finds the visit from ten days ago.
        main.findViewById<EditText>(R.id.visite_search).setText(parserDate.format(day(-10).time))
        TestServer.waitUntil { list.adapter!!.itemCount == 1 }
        TestServer.idle(100)
        assertEquals(listOf("PHARMACIE EL AMEL"), names())

        main.findViewById<TextView>(R.id.vl_visitsDateStart).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        val past = day(-90)
        // A start date 90 days back exceeds the 60-day limit, so a toast appears.
        dialog.updateDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestServer.idle(100)
        assertEquals("Vous pouvez visualiser jusqu'à 60 jours seulement!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tourShowsTheDayVisits() {
        // The tour's week view must show the same visit with id 3 for the current month.
        server.open(main, R.id.nav_tournee)
        val week = main.findViewById<WeekView>(R.id.weekView)
        val today = day(0)
        TestServer.waitUntil {
            week.monthChangeListener!!.onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1).any { it.id == 3L }
        }
    }
}
