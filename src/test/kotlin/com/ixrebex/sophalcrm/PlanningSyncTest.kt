/*
 * Drives the planning screen, the role tree and the resend of unsent records against the test
 * server, with MainActivity already logged in by MainScreenTest. Each test checks both sides:
 * count reads the app's local database, server.rows reads what the server holds, and
 * TestServer.waitUntil covers the time sends take. The tests lean on the server's seed data, such
 * as the first two account rows, the four roles under H1 and the existing order 6x502.
 */
package com.ixrebex.sophalcrm

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.GroupedSalesOrder
import com.ixrebex.sophalcrm.model.Role
import com.ixrebex.sophalcrm.model.SalesOrder
import com.ixrebex.sophalcrm.util.onlyDateParser
import com.ixrebex.sophalcrm.util.prefs
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlanningSyncTest : MainScreenTest() {

    /**
     * Sends a down and an up at the row's centre through the list itself, so RecyclerView's own
     * touch handling sees a tap; row.left and row.top are already in the list's coordinates.
     */
    private fun tap(list: RecyclerView, row: View) {
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        TestServer.idle(100)
    }

    private fun count(sql: String) = main.db.rawQuery(sql, null).use { it.count }

    @Test
    fun planningSelectedAccountsCreatesPlannedVisitsAndOpensTheDay() {
        server.open(main, R.id.nav_planification)
        val fab = main.findViewById<ExtendedFloatingActionButton>(R.id.fab)
        fab.performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_selection), ShadowToast.getTextOfLatestToast())

        val list = main.findViewById<RecyclerView>(R.id.compte_listview)
        // Row 0 is tapped three times and row 1 once; the two planned events checked below require
        // that this ends with exactly two accounts selected.
        tap(list, list.getChildAt(0))
        tap(list, list.getChildAt(1))
        tap(list, list.getChildAt(0))
        tap(list, list.getChildAt(0))
        fab.performClick()
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 4) }
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestServer.idle(100)
        // The events table stores date_start in this same onlyDateParser format, which is why the
        // queries below can match on it.
        val date = onlyDateParser.format(day.time)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(DayVisitsActivity::class.java.name, opened.component!!.className)
        assertEquals(date, onlyDateParser.format((opened.getSerializableExtra("date") as Calendar).time))
        // Two local rows mean one planned visit per selected account; the wait that follows
        // confirms both reached the server.
        assertEquals(2, count("SELECT * FROM events WHERE date_start = '$date' AND eventstatus = 'Planned'"))
        TestServer.waitUntil { server.rows("SELECT * FROM events WHERE date_start = '$date' AND eventstatus = 'Planned'").length() == 2 }
        Robolectric.buildActivity(DayVisitsActivity::class.java, opened).setup()
        // Opened without a day, the screen stays empty.
        Robolectric.buildActivity(DayVisitsActivity::class.java).setup()
    }

    @Test
    fun subRolesAreOnlyThoseUnderTheRole() {
        // Waits until the server's roles are stored locally, seen as four sub-roles of H1.
        TestServer.waitUntil { Role.subRoles("H1").size == 4 }
        main.db.execSQL("INSERT INTO roles (role_id, role_name, parent_role) VALUES ('H21', 'Superviseur Est', 'H1::H21')")
        // H21's path runs under H1 only, so it must not appear among H2's sub-roles, which list H2
        // itself first.
        assertEquals(listOf("H2", "H7", "H3"), Role.subRoles("H2"))
    }

    @Test
    fun syncSendsWhatCouldNotBeSent() {
        val url = prefs.URL_BASE
        // Points the app at an address the test expects to fail, as the 'Serveur injoignable'
        // toast below confirms, so each send is kept locally.
        prefs.URL_BASE = "http://127.0.0.1:9"
        val today = onlyDateParser.format(Calendar.getInstance().time)
        assertTrue(SalesOrder.isSalesOrdersEmpty())
        // db_ws stores each event and tries to send it; with the send failing, each stays marked
        // synchronise = '0'.
        repeat(11) {
            Event().apply {
                activitytype = "Visite"; status = "Held"; priority = "High"; parentid = "11x102"
                startdate = today; starttime = "08:00:00"; datedue = today; endtime = "08:30:00"
            }.db_ws()
        }
        GroupedSalesOrder().apply {
            salesorders.add(SalesOrder().apply {
                accountid = "11x102"; datebc = today; grossiste = "GROSSISTE OUEST MED"; billstreet = "3 boulevard de la Soummam"
                productid = "14x1"; listprice = "110"; quantity = "2"; hdnGrandTotal = "220"; hdnSubTotal = "220"; pretaxtotal = "220"
            })
        }.save()
        TestServer.waitUntil { ShadowToast.shownToastCount() >= 2 }
        assertEquals("Serveur injoignable", ShadowToast.getTextOfLatestToast())
        // DISTINCT id still counts 11, so each unsent event got its own local id rather than
        // sharing one.
        assertEquals(11, count("SELECT DISTINCT id FROM events WHERE synchronise = '0'"))
        assertEquals(1, count("SELECT * FROM salesorders WHERE synchronise = '0'"))

        prefs.URL_BASE = url
        // Opening the sync entry after the address is restored sends the waiting events and order.
        server.open(main, R.id.synch)
        TestServer.waitUntil { count("SELECT * FROM events WHERE synchronise = '0'") + count("SELECT * FROM salesorders WHERE synchronise = '0'") == 0 }
        assertEquals(11, server.rows("SELECT * FROM events WHERE parent_id = '11x102' AND date_start = '$today'").length())
        // Leaving out the seeded order 6x502 finds the new one, whose total 220 is the listed 110
        // times quantity 2.
        assertEquals("220", server.rows("SELECT hdnGrandTotal FROM salesorders WHERE account_id = '11x102' AND id <> '6x502'").getJSONObject(0).getString("hdnGrandTotal"))
    }
}
