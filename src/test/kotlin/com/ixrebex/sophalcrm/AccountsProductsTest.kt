/*
 * These Robolectric tests cover the account list, the map screen that saves a position, and the
 * product list, all on the main screen that MainScreenTest prepares with its server. Each test
 * opens a drawer entry through server.open and reads the RecyclerView's laid-out children. After
 * typing a search, it waits for the adapter count before reading the rows again. Detail screens
 * are built by hand from the intent the previous screen started, because Robolectric records
 * started activities rather than launching them.
 */
package com.ixrebex.sophalcrm

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.model.Compte
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountsProductsTest : MainScreenTest() {

    /**
     * This reads only the children currently laid out, so it sees the rows on screen and not every
     * adapter item.
     */
    private fun names(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun accountListSearchesAndOpensTheDetail() {
        server.open(main, R.id.nav_tools)
        val list = main.findViewById<RecyclerView>(R.id.compte_listview)
        // A set is used because the order of the accounts is not asserted here.
        assertEquals(setOf("GROSSISTE OUEST MED", "PHARMACIE EL AMEL", "PHARMACIE ENNOUR", "DR BENALI"),
            names(list, R.id.idAccountCardName).toSet())
        // "tlemcen" does not occur in "DR BENALI", so the filter must match on text other than the
        // account name.
        main.findViewById<EditText>(R.id.search_query).setText("tlemcen")
        // The test first waits for the filtered count, then idles so the rows are rebound before
        // their names are read.
        TestServer.waitUntil { list.adapter!!.itemCount == 1 }
        TestServer.idle(100)
        assertEquals(listOf("DR BENALI"), names(list, R.id.idAccountCardName))
        list.getChildAt(0).performClick()
        // The detail screen is built from the intent that the row click started.
        val detail = Robolectric.buildActivity(CompteDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("DR BENALI", detail.findViewById<TextView>(R.id.accountProfileName).text.toString())
        assertEquals("ACC103", detail.findViewById<TextView>(R.id.accountNumber).text.toString())
        assertEquals("5 rue de la Paix, TLEMCEN, TLEMCEN 13000", detail.findViewById<TextView>(R.id.accountAddress).text.toString())
        // The coordinates are compared as the exact strings the screen shows.
        assertEquals("34.8783", detail.findViewById<TextView>(R.id.accountLat).text.toString())
        assertEquals("-1.3150", detail.findViewById<TextView>(R.id.accountLong).text.toString())
    }

    @Test
    fun mapSavesTheDevicePositionOnTheAccount() {
        val app = RuntimeEnvironment.getApplication()
        // Before the position may be read, a tap on save leaves the screen open.
        val early = Robolectric.buildActivity(MapViewActivity::class.java, android.content.Intent(app, MapViewActivity::class.java)
            .putExtra("compte", Compte.getCompteByName("PHARMACIE ENNOUR"))).setup().get()
        // The screen is still open because no location permission has been granted yet.
        early.findViewById<Button>(R.id.btnsavemap).performClick()
        assertFalse(early.isFinishing)
        // The test grants permission and sets a last known GPS position, which the map can then
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val position = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.5; longitude = -0.5 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
        val detailIntent = android.content.Intent(app, CompteDetailsActivity::class.java)
            .putExtra("compte", Compte.getCompteByName("PHARMACIE ENNOUR"))
        val detail = Robolectric.buildActivity(CompteDetailsActivity::class.java, detailIntent).setup().get()
        detail.findViewById<Button>(R.id.btn_localiser).performClick()
        // The map is built from the intent that btn_localiser started on the detail screen.
        val map = Robolectric.buildActivity(MapViewActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        map.findViewById<Button>(R.id.btnsavemap).performClick()
        // The stored account takes the new latitude at once, as a string.
        assertEquals("35.5", Compte.getCompteByName("PHARMACIE ENNOUR").lat)
        // The test then waits until the server's row for the same account holds it in cf_986.
        TestServer.waitUntil { server.rows("SELECT cf_986 FROM accounts WHERE id = '11x102'").getJSONObject(0).getString("cf_986") == "35.5" }
        // Last, the local row is flagged synchronise = '1', which shows the upload was recorded.
        TestServer.waitUntil {
            main.db.rawQuery("SELECT synchronise FROM comptes WHERE accountid = '102'", null).use { it.moveToFirst() && it.getString(0) == "1" }
        }
    }

    @Test
    fun productListSearchesAndOpensTheFourPrices() {
        server.open(main, R.id.nav_produits)
        val list = main.findViewById<RecyclerView>(R.id.produit_listview)
        // A list is used here, so the display order of the products is asserted too.
        assertEquals(listOf("AMOXIL 1G", "DOLIPRANE 500MG", "VENTOLINE"), names(list, R.id.nomproduit))
        // The accented DCI must come through intact on the second row.
        assertEquals("Paracétamol", list.getChildAt(1).findViewById<TextView>(R.id.dci).text.toString())
        // "spray" occurs in none of the three names, yet it leaves one product, so the search
        // reaches other fields.
        main.findViewById<EditText>(R.id.product_search_query).setText("spray")
        TestServer.waitUntil { list.adapter!!.itemCount == 1 }
        TestServer.idle(100)
        list.getChildAt(0).performClick()
        val unpriced = Robolectric.buildActivity(ProductDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // A product without prices shows an empty pharmacy price rather than a number.
        assertEquals("", unpriced.findViewById<TextView>(R.id.textview_product_detail_prixPharmacie).text.toString())
        // Clearing the search brings back all three products, and the second row is then DOLIPRANE
        // 500MG.
        main.findViewById<EditText>(R.id.product_search_query).setText("")
        TestServer.waitUntil { list.adapter!!.itemCount == 3 }
        TestServer.idle(100)
        list.getChildAt(1).performClick()
        val detail = Robolectric.buildActivity(ProductDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val text = { id: Int -> detail.findViewById<TextView>(id).text.toString() }
        assertEquals("DOLIPRANE 500MG", text(R.id.textview_product_detail_name))
        // The four prices appear as Double strings, for example "110.0".
        assertEquals("110.0", text(R.id.textview_product_detail_prixPharmacie))
        assertEquals("100.0", text(R.id.textview_product_detail_prixGrossiste))
        assertEquals("130.0", text(R.id.textview_product_detail_prixPPA))
        assertEquals("125.0", text(R.id.textview_product_detail_prixTR))
    }
}
