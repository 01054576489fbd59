/*
 * Maps sales-order rows between the local SQLite table, a Serializable model and the server's
 * JSON, and sends unsent rows back through WebService. Each row is one product line: several rows
 * can share an id, and the sync methods regroup them by id into GroupedSalesOrder before sending.
 * Two flags drive the flow: synchronise = 0 marks a row changed locally, and inserted tells
 * whether the row came from or was already handed to the server. A download through
 * saveAllSalesOrders deletes only rows with synchronise = 1, so unsent local changes survive it.
 * Every database access goes through MainActivity's shared db.
 */
package com.ixrebex.sophalcrm.model

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.db.SALESORDERINDEX
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.webapi.WebService
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

private val TABLENAME = "salesorders"

/**
 * Every field is kept as a string, prices and quantity included, and is written unchanged into
 * ContentValues.
 */
class SalesOrder : Serializable {
    /**
     * db_save writes it with the TABID.SALESORDER prefix in front, db_update matches it exactly as
     * held, and synch_success accepts it with or without that prefix.
     */
    var id = ""
    var salesorderno = ""
    var subject = ""
    var datebc = ""                  // Date de bon commande
    var grossiste = ""
    var offre = ""
    var billcity = ""
    var billcode = ""
    var billcountry = ""
    var billpobox = ""
    var billstate = ""
    var billstreet = ""

    var bonachat1 = ""
    var bonachat2 = ""
    var avoir     = ""
    var typeBonAchat1 = ""
    var typeBonAchat2 = ""            // Type bon achat

    var sostatus = ""
    var accountid = ""
    var contactid = ""               // Contact (Lookup)
    var description= ""
    var productid = ""
    var listprice = ""
    var pretaxtotal = ""
    var hdnSubTotal = ""
    var hdnGrandTotal = ""
    var quantity = ""

    constructor()

    @SuppressLint("Range")
    private constructor(cursor: Cursor) {

        if (cursor.getString(SALESORDERINDEX.ID.index) != null)  id = cursor.getString(SALESORDERINDEX.ID.index)
        if (cursor.getString(SALESORDERINDEX.NO.index) != null) salesorderno = cursor.getString(SALESORDERINDEX.NO.index)

        if (cursor.getString(SALESORDERINDEX.SUBJECT.index) != null) subject = cursor.getString(SALESORDERINDEX.SUBJECT.index)

        datebc = cursor.getString(SALESORDERINDEX.DATE.index)

        if (cursor.getString(SALESORDERINDEX.GROSSISTE.index) != null) grossiste = cursor.getString(SALESORDERINDEX.GROSSISTE.index)

        offre = cursor.getString(SALESORDERINDEX.OFFRE.index)

        if (cursor.getString(SALESORDERINDEX.BILLCITY.index) != null) billcity = cursor.getString(SALESORDERINDEX.BILLCITY.index)

        if (cursor.getString(SALESORDERINDEX.BILLCODE.index) != null)  billcode = cursor.getString(SALESORDERINDEX.BILLCODE.index)

        if (cursor.getString(SALESORDERINDEX.BILLCOUNTRY.index) != null) billcountry = cursor.getString(SALESORDERINDEX.BILLCOUNTRY.index)

        if (cursor.getString(SALESORDERINDEX.BILLPOBOX.index) != null) billpobox = cursor.getString(SALESORDERINDEX.BILLPOBOX.index)

        if (cursor.getString(SALESORDERINDEX.BILLSTATE.index) != null) billstate = cursor.getString(SALESORDERINDEX.BILLSTATE.index)

        if (cursor.getString(SALESORDERINDEX.BILLSTREET.index) != null) billstreet = cursor.getString(SALESORDERINDEX.BILLSTREET.index)

        bonachat1 =        cursor.getString(SALESORDERINDEX.BONACHAT1.index)
        bonachat2 =        cursor.getString(SALESORDERINDEX.BONACHAT2.index)
        avoir =            cursor.getString(SALESORDERINDEX.AVOIR.index)
        typeBonAchat1 =    cursor.getString(SALESORDERINDEX.TYPEBONACHAT1.index)
        typeBonAchat2 =    cursor.getString(SALESORDERINDEX.TYPEBONACHAT2.index)
        sostatus =         cursor.getString(SALESORDERINDEX.STATUS.index)
        accountid =        cursor.getString(SALESORDERINDEX.ACCOUNTID.index)
        contactid = cursor.getString(SALESORDERINDEX.CONTACTID.index)
        if (cursor.getString(SALESORDERINDEX.DESCRIPTION.index) != null) description = cursor.getString(SALESORDERINDEX.DESCRIPTION.index)
        productid =        cursor.getString(SALESORDERINDEX.PRODUCTID.index)
        listprice =        cursor.getString(SALESORDERINDEX.LISTPRICE.index)
        pretaxtotal =      cursor.getString(SALESORDERINDEX.PRETAXTOTAL.index)
        hdnSubTotal = cursor.getString(SALESORDERINDEX.HDNSUBTOTAL.index)
        hdnGrandTotal = cursor.getString(SALESORDERINDEX.HDNGRANDTOTAL.index)
        quantity =     cursor.getString(SALESORDERINDEX.QUANTITY.index)
    }

    fun db_save() {
        val values = prepare_data()
        // The stored key is the prefix followed by id as it stands, e.g. id "42" is stored as the
        // prefix plus "42".
        values.put("id",TABID.SALESORDER.stringvalue  + id)
        // The next number is the stored maximum plus one, e.g. "SO41" gives "SO42". The numbers
        // after "SO" are compared as integers, so "SO10" outranks "SO9".
        values.put("salesorder_no","SO" + ( (lastSalesOrderNo().toInt()) + 1))
        // inserted = 0 marks a row never sent; synchAllSalesOrders() picks these up for creation
        // on the server.
        values.put("inserted","0")
        MainActivity.getInstance().db.insert(TABLENAME, null, values)
    }

    /**
     * Used by both db_save and db_update. It always sets synchronise to 0, so any save or update
     * queues the row for the next sync pass. It leaves out id, salesorder_no and inserted, so an
     * update never changes a row's key, number or server state.
     */
    private fun prepare_data(): ContentValues {
        val values = ContentValues()
        values.put("subject", subject)
        values.put("datebc", datebc)
        values.put("grossiste", grossiste)
        values.put("offre", offre)
        values.put("bill_city", billcity)
        values.put("bill_code", billcode)
        values.put("bill_country", billcountry)
        values.put("bill_pobox", billpobox)
        values.put("bill_state", billstate)
        values.put("bill_street", billstreet)
        values.put("bon_achat1", bonachat1)
        values.put("bon_achat2", bonachat2)
        values.put("avoir", avoir)
        values.put("type_bon_achat1", typeBonAchat1)
        values.put("type_bon_achat2", typeBonAchat2)
        values.put("sostatus", sostatus)
        values.put("account_id"        , accountid)
        values.put("contact_id"        , contactid)
        values.put("description"   , description)
        values.put("productid"         , productid)
        values.put("listprice"         , listprice)
        values.put("pre_tax_total"     , pretaxtotal)
        values.put("hdnSubTotal", hdnSubTotal)
        values.put("hdnGrandTotal", hdnGrandTotal)
        values.put("quantity"          , quantity)
        values.put("synchronise", "0")
        return values
    }

    fun db_update() {
        val values    = prepare_data()
        // Rows of one order share id, so productid narrows the update to this single line. If
        // productid was changed on the object since loading, no row matches and nothing is
        // updated.
        val where     = "id = ? and productid = ?"
        val whereArgs = arrayOf(id , productid)
        val db        = MainActivity.getInstance().db
        db.update(TABLENAME, values, where, whereArgs)
    }

    /**
     * Setting both flags to 1 takes the row out of both sync queries and lets the next download
     * delete and replace it. The where clause hits every product line with that id.
     */
    fun synch_success() {

        val values = ContentValues()
        values.put("synchronise", "1")
        values.put("inserted", "1")

        val where = "id = ?"
        // Stripping and then re-adding the prefix gives the same key either way: "7" and prefix +
        // "7" both become prefix + "7".
        val whereArgs = arrayOf(TABID.SALESORDER.stringvalue + id.removePrefix(TABID.SALESORDER.stringvalue))
        val db = MainActivity.getInstance().db
        db.update(TABLENAME, values, where, whereArgs)
    }

    /**
     * Queries contacts by id with the contact prefix removed and returns "first last". trim drops
     * the stray space when one part is empty. An empty contactid or no match returns "".
     */
    @SuppressLint("Range")
    fun contactName(): String {
        var result = ""
        if (contactid == "") return result
        val db          = MainActivity.getInstance().db
        val query       = "SELECT * FROM contacts where id = ?"
        val cursor      = db.rawQuery(query, arrayOf(contactid.removePrefix(TABID.CONTACT.stringvalue)))
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("firstname")) + " " + cursor.getString(cursor.getColumnIndex("lastname"))
        }
        cursor.close()
        return result.trim()
    }

    /**
     * Matches the accountid column of comptes after removing the account prefix and returns "name
     * / industry", untrimmed. It returns "" when accountid is empty or no account is found.
     */
    @SuppressLint("Range")
    fun compteName(): String {
        var result = ""
        if (accountid == "") return result
        val db          = MainActivity.getInstance().db
        val query       = "SELECT * FROM comptes where accountid = ?"
        val cursor      = db.rawQuery(query, arrayOf(accountid.removePrefix(TABID.ACCOUNT.stringvalue)))

        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("accountname")) + " / " + cursor.getString(cursor.getColumnIndex("industry"))
        }
        cursor.close()
        return result
    }

    /**
     * Returns the productname of the matching product, or "" when productid is empty or nothing
     * matches.
     */
    @SuppressLint("Range")
    fun productName(): String {
        var result = ""
        if (productid == "") return result
        val db          = MainActivity.getInstance().db
        val query       = "SELECT * FROM products where id = ?"
        val cursor      = db.rawQuery(query, arrayOf(productid.removePrefix(TABID.PRODUCT.stringvalue)))

        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("productname"))
        }
        cursor.close()
        return result
    }

    /**
     * Returns the highest numeric part of the ids as text, or "0" when the table is empty, because
     * MAX then yields NULL. SQLite's SUBSTR is 1-based, so position 3 skips the first two
     * characters.
     */
    fun lastID(): String {
        var maxId = ""
        // The numbers after "6x" are compared as integers, so "6x1000" outranks "6x999".
        val query = "SELECT MAX(CAST(SUBSTR(id, 3) AS INTEGER)) FROM $TABLENAME"
        val cursor = MainActivity.getInstance().db.rawQuery(query, null)
        if (cursor != null && cursor.moveToFirst()) {
            if(cursor.getString(0) != null) maxId = cursor.getString(0)
            else maxId = "0"
        }
        cursor.close()
        return maxId.removePrefix(TABID.SALESORDER.stringvalue)
    }

    /**
     * With an empty table MAX is NULL, so the default "SO0" stays and "0" is returned, which makes
     * the first number "SO1". A suffix that is not numeric casts to 0 in SQLite and never wins the
     * MAX.
     */
    private fun lastSalesOrderNo(): String {
        var maxId = "SO0"
        val query = "SELECT MAX(CAST(SUBSTR(salesorder_no, 3) AS INTEGER)) FROM $TABLENAME"
        val cursor = MainActivity.getInstance().db.rawQuery(query, null)
        if (cursor != null && cursor.moveToFirst()) if (cursor.getString(0) != null) maxId = cursor.getString(0)
        cursor.close()
        return maxId.removePrefix("SO")
    }

    /**
     * Starts from the product's unit price, then overrides it with the price-book value for the
     * account types "Grossiste" and "Pharmacie", each tied to its own fixed key. Any other type
     * keeps the unit price. If the product is not found and the type matches neither, listprice
     * keeps its earlier value.
     */
    fun setPriceBook(compteType: String) {
        val product = Product.getProductDB(productid)
        if (product != null) listprice = product.unitprice
        if (compteType == "Grossiste")  listprice = PriceBookProduct.getPriceBook(productid.removePrefix(TABID.PRODUCT.stringvalue), "15073")
        if (compteType == "Pharmacie")  listprice = PriceBookProduct.getPriceBook(productid.removePrefix(TABID.PRODUCT.stringvalue), "15072")
    }

    /**
     * An empty name clears the offer. Otherwise offre becomes the pack prefix plus the pack's
     * potentialid, and an unknown name leaves offre unchanged.
     */
    fun setPack(name: String) {
        if (name == "") offre = ""
        else {
            val pack = Pack.getPackDB(name)
            if (pack != null) offre = TABID.PACK.stringvalue + pack.potentialid
        }
    }

    companion object {
        /**
         * Holds the batch for the current download and is shared by addSalesOrder and
         * saveAllValues. clearSalesOrders resets it, and nothing empties it after saving, so it
         * holds the last batch until the next download.
         */
        private var salesorderValues: MutableList<ContentValues> = ArrayList()

        /**
         * Turns one server record into a row with both flags set to 1. Keys read without has()
         * must be present, or getString throws JSONException. The row is skipped when the table
         * already holds that id. After clearSalesOrders, such a row can only be one not yet
         * synchronised, so local changes win over the download.
         */
        private fun addSalesOrder(json: JSONObject) {
            val values = ContentValues()

            values.put("id", json.getString("id"))
            values.put("salesorder_no", json.getString("salesorder_no"))
            if (json.has("subject")) values.put("subject", json.getString("subject"))
            values.put("datebc", json.getString("duedate"))
            values.put("grossiste", json.getString("cf_854"))
            values.put("offre", json.getString("potential_id"))

            if (json.has("bill_city"))    values.put("bill_city", json.getString("bill_city"))
            if (json.has("bill_code"))    values.put("bill_code", json.getString("bill_code"))
            if (json.has("bill_country")) values.put("bill_country", json.getString("bill_country"))
            if (json.has("bill_pobox"))   values.put("bill_pobox", json.getString("bill_pobox"))
            if (json.has("bill_state"))   values.put("bill_state", json.getString("bill_state"))
            if (json.has("bill_street"))  values.put("bill_street", json.getString("bill_street"))

            values.put("bon_achat1", json.getString("cf_1125"))
            values.put("bon_achat2", json.getString("cf_1131"))
            values.put("avoir", json.getString("cf_1127"))
            values.put("type_bon_achat1", json.getString("cf_1129"))
            values.put("type_bon_achat2", json.getString("cf_1133"))
            values.put("sostatus", json.getString("sostatus"))
            values.put("account_id", json.getString("account_id"))
            values.put("contact_id", json.getString("contact_id"))
            if (json.has("description")) values.put("description", json.getString("description"))
            values.put("productid", json.getString("productid"))
            values.put("listprice", json.getString("listprice"))
            values.put("pre_tax_total", json.getString("pre_tax_total"))
            values.put("hdnSubTotal", json.getString("hdnSubTotal"))
            values.put("hdnGrandTotal", json.getString("hdnGrandTotal"))
            values.put("quantity", json.getString("quantity"))

            values.put("synchronise", "1")
            values.put("inserted", "1")

            var exists = false
            // Checks the table, not salesorderValues, so several lines with the same id in one
            // download are all kept. getSalesOrders rereads the whole table for each record.
            for (salesOrder: SalesOrder in getSalesOrders()) {
                if (salesOrder.id == json.getString("id")) exists = true
            }

            if (!exists) salesorderValues.add(values)
        }

        /**
         * Deletes only rows already synchronised, so unsent local rows stay. It also starts a new,
         * empty batch.
         */
        private fun clearSalesOrders() {
            salesorderValues = ArrayList()
            MainActivity.getInstance().db.execSQL("DELETE FROM $TABLENAME WHERE " + "synchronise = 1")
        }

        /**
         * setTransactionSuccessful before endTransaction makes all the inserts commit together.
         */
        private fun saveAllValues() {
            val db = MainActivity.getInstance().db
            db.beginTransaction()
            for (values: ContentValues in salesorderValues) {
                db.insert(TABLENAME, null, values)
            }
            db.setTransactionSuccessful()
            db.endTransaction()
        }

        /**
         * An empty array leaves the table untouched, so an empty response does not wipe
         * synchronised rows. Otherwise the order matters: clear first, so the duplicate check in
         * addSalesOrder sees only unsent rows, then collect every record, then write them in one
         * transaction.
         */
        fun saveAllSalesOrders(objectArray: JSONArray) {
            if (objectArray.length() > 0) {
                clearSalesOrders()
                for (i: Int in 0..objectArray.length() - 1) {
                    val json = objectArray.getJSONObject(i)
                    addSalesOrder(json)
                }
                saveAllValues()
            }
        }

        /**
         * Reads every row only to test whether a first one exists.
         */
        fun isSalesOrdersEmpty(): Boolean {
            // True when the cursor is null or the table has no row.
            var result = false
            val db = MainActivity.getInstance().db
            val cursor = db.rawQuery("SELECT * FROM $TABLENAME", null)

            if (cursor != null) {
                result = !cursor.moveToFirst()
                cursor.close()
            } else result = true
            return result
        }

        /**
         * Runs the same delete as clearSalesOrders but leaves salesorderValues as it is.
         */
        fun clearSalesOrdersDB() {
            MainActivity.getInstance().db.execSQL("DELETE FROM $TABLENAME WHERE " + "synchronise = 1")
        }

        /**
         * Returns one object per row, so an order with several products appears once per line,
         * each with the same id. datebc is sorted as text, so newest-first holds only for date
         * strings that sort in that order.
         */
        fun getSalesOrders(): List<SalesOrder> {
            val result = ArrayList<SalesOrder>()
            val db = MainActivity.getInstance().db
            val cursor = db.rawQuery("SELECT * FROM $TABLENAME order by datebc desc", null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(SalesOrder(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return result
        }

        fun synchAllSalesOrders() {
            val salesOrders = ArrayList<SalesOrder>()
            val db = MainActivity.getInstance().db
            val cursor = db.rawQuery("SELECT * FROM $TABLENAME WHERE synchronise = 0 and inserted = 0", null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    salesOrders.add(SalesOrder(cursor))
                } while (cursor.moveToNext())
            }

            cursor.close()
            val groupedSalesOrders = ArrayList<GroupedSalesOrder>()

            for (i in salesOrders.indices) {
                val salesOrder = salesOrders[i]

                var exists = false
                // Skips an id that is already grouped, since all its lines were gathered when its
                // first row was seen.
                for (groupedSalesOrder in groupedSalesOrders) if (groupedSalesOrder.id == salesOrder.id) exists = true

                if (!exists) {
                    val groupedSalesOrder = GroupedSalesOrder()
                    groupedSalesOrder.id = salesOrder.id
                    groupedSalesOrder.salesorders.add(salesOrder)

                    // Only the lines after this one, the current line is already in the group
                    for (j in i + 1 until salesOrders.size) if (salesOrders[j].id == salesOrder.id) groupedSalesOrder.salesorders.add(salesOrders[j])
                    groupedSalesOrders.add(groupedSalesOrder)
                }
            }

            for (groupedSalesOrder in groupedSalesOrders) WebService.getInstance().saveSalesOrders(groupedSalesOrder)
            synchAllSalesOrders2()
        }

        /**
         * Uses the same grouping as synchAllSalesOrders, but for changed rows marked inserted = 1,
         * and sends each group to updateSalesOrders. It reads the table afresh, so it does not see
         * the rows just handed to saveSalesOrders unless their flags were changed in between.
         */
        private fun synchAllSalesOrders2() {
            val salesOrders = ArrayList<SalesOrder>()
            val db = MainActivity.getInstance().db

            val cursor = db.rawQuery("SELECT * FROM $TABLENAME WHERE synchronise = 0 and inserted = 1", null)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    salesOrders.add(SalesOrder(cursor))
                } while (cursor.moveToNext())
            }

            cursor.close()
            val groupedSalesOrders = ArrayList<GroupedSalesOrder>()

            for (i in salesOrders.indices) {
                val salesOrder = salesOrders[i]

                var exists = false
                for (groupedSalesOrder in groupedSalesOrders) {
                    if (groupedSalesOrder.id == salesOrder.id) exists = true
                }

                if (!exists) {
                    val groupedSalesOrder = GroupedSalesOrder()
                    groupedSalesOrder.id = salesOrder.id
                    groupedSalesOrder.salesorders.add(salesOrder)

                    for (j in i + 1 until salesOrders.size) {
                        if (salesOrders[j].id == salesOrder.id) groupedSalesOrder.salesorders.add(salesOrders[j])
                    }
                    groupedSalesOrders.add(groupedSalesOrder)
                }
            }

            for (groupedSalesOrder in groupedSalesOrders) WebService.getInstance().updateSalesOrders(groupedSalesOrder)
        }
    }
}
