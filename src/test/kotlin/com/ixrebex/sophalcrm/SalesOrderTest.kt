/*
 * Exercises the order list and the order entry flow: listing and searching the two seeded orders,
 * creating an order through SalesOrderActivity and then SalesOrderAdressActivity, the checks that
 * refuse an incomplete order, removing a line by swipe and sending an edited order. setUp opens
 * the orders drawer entry and waits for both seeded orders; pick, newOrder and footerTotal drive
 * the app's own list dialogs and read the running total. Each saving test checks the local
 * salesorders table and then waits for the server's copy.
 */
package com.ixrebex.sophalcrm

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.model.GroupedSalesOrder
import com.ixrebex.sophalcrm.model.SalesOrder
import com.ixrebex.sophalcrm.util.parserDate
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SalesOrderTest : MainScreenTest() {
    private lateinit var list: ListView

    @Before
    fun setUp() {
        server.open(main, R.id.nav_send)
        list = main.findViewById(R.id.commande_listview)
        TestServer.waitUntil { list.adapter.count == 2 }
    }

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Opens the field's choice dialog and clicks the index whose adapter item equals the label;
     * first throws if no choice matches, failing the test, and the null view means the dialog must
     * act on the position alone.
     */
    private fun pick(screen: SalesOrderActivity, field: Int, label: String) {
        screen.findViewById<TextView>(field).performClick()
        val choices = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.List)
        choices.performItemClick(null, (0 until choices.adapter.count).first { choices.adapter.getItem(it) == label }, 0)
        TestServer.idle(100)
    }

    /** A new order with the account, today's date and both active products, one of each. */
    private fun newOrder(): SalesOrderActivity {
        main.findViewById<View>(R.id.fab).performClick()
        val screen = Robolectric.buildActivity(SalesOrderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        pick(screen, R.id.so_organisationname, "PHARMACIE EL AMEL")
        screen.findViewById<TextView>(R.id.so_datebc).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.findViewById<Button>(R.id.btn_add).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val products = dialog.findViewById<ListView>(R.id.List)
        // getView builds a row for each product and clicks its checkbox, so the selection has to
        // live in the adapter, since these rows are never shown; the two lines later total 185
        // DZD, 110 for one and 75 for the other, as the swipe test shows.
        for (i in 0 until products.adapter.count) products.adapter.getView(i, null, products).findViewById<CheckBox>(R.id.so_checkbox).performClick()
        dialog.findViewById<Button>(R.id.fab_add_product).performClick()
        TestServer.idle(300)
        return screen
    }

    /**
     * The footer is the list's last laid-out child, so this reads the total only while every line
     * fits on screen; the idle lets a pending recount finish first.
     */
    private fun footerTotal(screen: SalesOrderActivity): String {
        TestServer.idle(300)
        val lines = screen.findViewById<RecyclerView>(R.id.products_listview)
        return lines.getChildAt(lines.childCount - 1).findViewById<TextView>(R.id.total_ttc).text.toString()
    }

    @Test
    fun listShowsOrdersSearchesAndOpensTheTappedOne() {
        TestServer.idle(300)
        // The list shows SO2 above SO1, and row 1 is SO1 with its 600 DZD total.
        assertEquals(listOf("SO2", "SO1"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.so_order_id).text.toString() })
        assertEquals("600 DZD", list.getChildAt(1).findViewById<TextView>(R.id.total).text.toString())
        val search = main.findViewById<EditText>(R.id.search_query)
        // The search matches several fields: 'CONSTANTINE' finds no order, a date five days back
        // in parserDate form finds one, and part of the wholesaler name finds one.
        search.setText("CONSTANTINE")
        TestServer.waitUntil { list.adapter.count == 0 }
        search.setText(parserDate.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -5) }.time))
        TestServer.waitUntil { list.adapter.count == 1 }
        search.setText("OUEST MED")
        TestServer.waitUntil { list.adapter.count == 1 }
        TestServer.idle(100)
        // After the filter, the one remaining row is SO1, handed on as a GroupedSalesOrder extra.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val opened = shadowOf(main).nextStartedActivity.getSerializableExtra("salesOrder") as GroupedSalesOrder
        assertEquals("SO1", opened.salesorders.first().salesorderno)
    }

    @Test
    fun newOrderWithAnOfferGoesThroughTheAddressAndIsSaved() {
        val screen = newOrder()
        // A filter typed and taken back shows every offer again, each with its own id.
        screen.findViewById<TextView>(R.id.so_offer).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.EditBox).setText("HIV")
        dialog.findViewById<EditText>(R.id.EditBox).setText("HI")
        val offers = dialog.findViewById<ListView>(R.id.List)
        offers.performItemClick(null, (0 until offers.adapter.count).first { offers.adapter.getItem(it) == "PACK HIVER - GROSSISTE OUEST MED" }, 0)
        TestServer.idle(100)
        assertEquals("GROSSISTE OUEST MED", screen.findViewById<TextView>(R.id.so_grossiste).text.toString())
        // 175,75 is the two lines' 185 DZD less 5 % (185 × 0.95), shown with a comma as the
        // decimal mark.
        assertEquals("175,75 DZD", footerTotal(screen))
        screen.findViewById<Button>(R.id.btn_sales_order_valider).performClick()
        val address = Robolectric.buildActivity(SalesOrderAdressActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("12 rue Larbi Ben Mhidi", address.findViewById<EditText>(R.id.billstreet).text.toString())
        // Renaming the local orders to SO9 and SO10 shows the next number comes from the highest
        // number, 10 + 1 = SO11, not from the order count or from text order, where SO9 would sort
        // above SO10.
        main.db.execSQL("UPDATE salesorders SET salesorder_no = 'SO9' WHERE salesorder_no = 'SO1'")
        main.db.execSQL("UPDATE salesorders SET salesorder_no = 'SO10' WHERE salesorder_no = 'SO2'")
        address.findViewById<Button>(R.id.btn_sale_order_adress_valider).performClick()
        assertEquals("SO11", main.db.rawQuery("SELECT salesorder_no FROM salesorders WHERE synchronise = '0'", null).use { it.moveToFirst(); it.getString(0) })
        TestServer.waitUntil { server.rows("SELECT * FROM salesorders WHERE id NOT IN ('6x501', '6x502')").length() == 1 }
        val sent = server.rows("SELECT * FROM salesorders WHERE id NOT IN ('6x501', '6x502')").getJSONObject(0)
        assertEquals("175.75", sent.getString("hdnGrandTotal"))
        // The server keeps the 185 subtotal from before the offer and 175.75 after it, with a
        // point as decimal mark, and links the order to 13x401.
        assertEquals("185", sent.getString("hdnSubTotal"))
        assertEquals("13x401", sent.getString("potential_id"))
        assertEquals(2, server.rows("SELECT * FROM salesorder_lines WHERE salesorder_id = '${sent.getString("id")}'").length())
        // The last wait lets the server's reply give every local order an id and clear each unsent
        // flag.
        TestServer.waitUntil { SalesOrder.getSalesOrders().all { it.id.isNotEmpty() } &&
            main.db.rawQuery("SELECT * FROM salesorders WHERE synchronise = '0'", null).use { it.count == 0 } }
    }

    @Test
    fun orderRefusesMissingFieldsZeroQuantityAndEmptyStreet() {
        val screen = newOrder()
        // Checks come one at a time: without a wholesaler the press gives no_subject_sales, a zero
        // quantity gives no_qte_sales, and an emptied street on the address screen gives
        // no_adress_sales.
        screen.findViewById<Button>(R.id.btn_sales_order_valider).performClick()
        assertEquals(string(R.string.no_subject_sales), ShadowToast.getTextOfLatestToast())
        pick(screen, R.id.so_grossiste, "GROSSISTE OUEST MED")
        val lines = screen.findViewById<RecyclerView>(R.id.products_listview)
        val quantity = lines.getChildAt(0).findViewById<EditText>(R.id.qte)
        quantity.setText("0")
        // The Enter key is what commits the typed quantity to the line; setText alone is not
        // relied on.
        quantity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        screen.findViewById<Button>(R.id.btn_sales_order_valider).performClick()
        assertEquals(string(R.string.no_qte_sales), ShadowToast.getTextOfLatestToast())
        quantity.setText("2")
        quantity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        screen.findViewById<Button>(R.id.btn_sales_order_valider).performClick()
        val address = Robolectric.buildActivity(SalesOrderAdressActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        address.findViewById<EditText>(R.id.billstreet).setText("")
        address.findViewById<Button>(R.id.btn_sale_order_adress_valider).performClick()
        assertEquals(string(R.string.no_adress_sales), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun swipingALineRemovesItAndTheTotalFollows() {
        val screen = newOrder()
        assertEquals("185 DZD", footerTotal(screen))
        val lines = screen.findViewById<RecyclerView>(R.id.products_listview)
        val row = lines.getChildAt(0)
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        // A drag from x = 10 to past the list's right edge in ten moves, each a tenth of its
        // width, is read as a swipe; the long idle lets the removal animation end.
        lines.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10f, y, 0))
        for (step in 1..10) {
            lines.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, 10f + step * lines.width / 10f, y, 0))
        }
        lines.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, 10f + lines.width.toFloat(), y, 0))
        TestServer.idle(1000)
        // Two items are one product line and the footer: the 75 DZD line is gone, leaving 110.
        assertEquals(2, lines.adapter!!.itemCount)
        assertEquals("110 DZD", footerTotal(screen))
        // The row that moved up is changed at its new place.
        val quantity = lines.getChildAt(0).findViewById<EditText>(R.id.qte)
        quantity.setText("3")
        quantity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // 3 × 110 = 330, so the quantity edit reached the line that moved up to position 0.
        assertEquals("330 DZD", footerTotal(screen))
    }

    @Test
    fun confirmingThePickerWithNoProductAddsNoLine() {
        main.findViewById<View>(R.id.fab).performClick()
        val screen = Robolectric.buildActivity(SalesOrderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        screen.findViewById<Button>(R.id.btn_add).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.fab_add_product).performClick()
        assertEquals(null, screen.findViewById<RecyclerView>(R.id.products_listview).adapter)
    }

    @Test
    fun existingOrderOpensForEditingAndIsSentAsAnUpdate() {
        TestServer.idle(300)
        // Row 1 is SO1, which opens for editing showing the account name with its type.
        list.performItemClick(list.getChildAt(1), 1, 0)
        val screen = Robolectric.buildActivity(SalesOrderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("PHARMACIE EL AMEL / Pharmacie", screen.findViewById<TextView>(R.id.so_organisationname).text.toString())
        screen.findViewById<Button>(R.id.btn_sales_order_valider).performClick()
        val address = Robolectric.buildActivity(SalesOrderAdressActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        address.findViewById<EditText>(R.id.billcity).setText("ES SENIA")
        address.findViewById<Button>(R.id.btn_sale_order_adress_valider).performClick()
        TestServer.waitUntil { server.rows("SELECT bill_city FROM salesorders WHERE id = '6x501'").getJSONObject(0).getString("bill_city") == "ES SENIA" }
        // The server still holds only the two seeded orders, so the edit went to 6x501 as an
        // update, not a new order.
        assertEquals(2, server.rows("SELECT id FROM salesorders").length())
    }
}
