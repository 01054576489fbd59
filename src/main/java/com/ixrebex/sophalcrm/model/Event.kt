/*
 * Keeps calendar events in the local SQLite table "events" and passes changes on to WebService. On
 * a local save, db_ws builds column values with prepare_data, then either updates the existing row
 * or takes a new numeric id from lastIdDB and inserts it. It then calls saveEvent or updateEvent,
 * and synch_success_db later gives the row its server id and marks it synchronised. Server data
 * goes the other way: addEvent buffers JSON rows in the shared eventValues list, and
 * saveAllValuesDB writes them in one background transaction. synchAllEventsWS resends every row
 * still flagged synchronise = 0. Each query runs on MainActivity.instance.db.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import android.os.Handler
import android.view.View
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.db.EVENTINDEX
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.prefs
import com.ixrebex.sophalcrm.webapi.WebService
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

private val TABLENAME = "events"

/**
 * Every column is held as a String, and "" means unset. An id of "" marks an event that has no row
 * yet, and db_ws uses it to choose between insert and update.
 */
class Event : Serializable {
    var id: String = ""
    var subject = ""
    var activitytype = ""
    var location = ""
    var startdate = ""
    var starttime = ""
    var datedue = ""
    var endtime = ""
    var status = ""
    var priority = ""
    var parentid = ""
    var contactid = ""
    var description = ""
    var produitId = ""
    var produit2Id = ""
    var produit3Id = ""
    var produit4Id = ""
    var produit5Id = ""
    var duoId = ""
    var nbrproduit = ""
    var nbrproduit2 = ""
    var nbrproduit3 = ""
    var nbrproduit4 = ""
    var nbrproduit5 = ""

    constructor()

    /**
     * Reads columns by their EVENTINDEX positions, so callers pass a cursor from SELECT * FROM
     * events that is already on a row. A NULL column leaves the field at its "" default.
     */
    private constructor(cursor: Cursor) {
        if (cursor.getString(EVENTINDEX.ID.index) != null)
            id = cursor.getString(EVENTINDEX.ID.index)
        if (cursor.getString(EVENTINDEX.SUBJECT.index) != null)
            subject = cursor.getString(EVENTINDEX.SUBJECT.index)
        if (cursor.getString(EVENTINDEX.TYPE.index) != null)
            activitytype = cursor.getString(EVENTINDEX.TYPE.index)
        if (cursor.getString(EVENTINDEX.LOCATION.index) != null)
            location = cursor.getString(EVENTINDEX.LOCATION.index)
        if (cursor.getString(EVENTINDEX.DATESTART.index) != null)
            startdate = cursor.getString(EVENTINDEX.DATESTART.index)
        if (cursor.getString(EVENTINDEX.TIMESTART.index) != null)
            starttime = cursor.getString(EVENTINDEX.TIMESTART.index)
        if (cursor.getString(EVENTINDEX.DATEDUE.index) != null)
            datedue = cursor.getString(EVENTINDEX.DATEDUE.index)
        if (cursor.getString(EVENTINDEX.TIMEEND.index) != null)
            endtime = cursor.getString(EVENTINDEX.TIMEEND.index)
        if (cursor.getString(EVENTINDEX.STATUS.index) != null)
            status = cursor.getString(EVENTINDEX.STATUS.index)
        if (cursor.getString(EVENTINDEX.PRIORITY.index) != null)
            priority = cursor.getString(EVENTINDEX.PRIORITY.index)
        if (cursor.getString(EVENTINDEX.PARENTID.index) != null)
            parentid = cursor.getString(EVENTINDEX.PARENTID.index)
        if (cursor.getString(EVENTINDEX.CONTACTID.index) != null)
            contactid = cursor.getString(EVENTINDEX.CONTACTID.index)
        if (cursor.getString(EVENTINDEX.DESCRIPTION.index) != null)
            description = cursor.getString(EVENTINDEX.DESCRIPTION.index)
        if (cursor.getString(EVENTINDEX.PRODUCTID.index) != null)
            produitId = cursor.getString(EVENTINDEX.PRODUCTID.index)
        if (cursor.getString(EVENTINDEX.PRODUCT2ID.index) != null)
            produit2Id = cursor.getString(EVENTINDEX.PRODUCT2ID.index)
        if (cursor.getString(EVENTINDEX.PRODUCT3ID.index) != null)
            produit3Id = cursor.getString(EVENTINDEX.PRODUCT3ID.index)
        if (cursor.getString(EVENTINDEX.PRODUCT4ID.index) != null)
            produit4Id = cursor.getString(EVENTINDEX.PRODUCT4ID.index)
        if (cursor.getString(EVENTINDEX.PRODUCT5ID.index) != null)
            produit5Id = cursor.getString(EVENTINDEX.PRODUCT5ID.index)
        if (cursor.getString(EVENTINDEX.DUOID.index) != null)
            duoId = cursor.getString(EVENTINDEX.DUOID.index)
        if (cursor.getString(EVENTINDEX.NBRPRODUCT.index) != null)
            nbrproduit = cursor.getString(EVENTINDEX.NBRPRODUCT.index)
        if (cursor.getString(EVENTINDEX.NBRPRODUCT2.index) != null)
            nbrproduit2 = cursor.getString(EVENTINDEX.NBRPRODUCT2.index)
        if (cursor.getString(EVENTINDEX.NBRPRODUCT3.index) != null)
            nbrproduit3 = cursor.getString(EVENTINDEX.NBRPRODUCT3.index)
        if (cursor.getString(EVENTINDEX.NBRPRODUCT4.index) != null)
            nbrproduit4 = cursor.getString(EVENTINDEX.NBRPRODUCT4.index)
        if (cursor.getString(EVENTINDEX.NBRPRODUCT5.index) != null)
            nbrproduit5 = cursor.getString(EVENTINDEX.NBRPRODUCT5.index)
    }

    /**
     * Leaves out id and inserted, which db_ws_update and db_ws_save handle themselves. The product
     * columns are only written when prefs.isMedecin() is true. Otherwise an update leaves the
     * stored product values as they are, and an insert leaves them at the table default.
     */
    private fun prepare_data(): ContentValues {
        val values = ContentValues()
        values.put("subject", subject)
        values.put("activitytype", activitytype)
        values.put("location", location)
        values.put("date_start", startdate)
        values.put("time_start", starttime)
        values.put("due_date", datedue)
        values.put("time_end", endtime)
        values.put("eventstatus", status)
        values.put("taskpriority", priority)
        values.put("parent_id", parentid)
        values.put("contact_id", contactid)
        values.put("description", description)
        values.put("duo_id", duoId)
        if (prefs.isMedecin()) {
            values.put("product_id", produitId)
            values.put("product2_id", produit2Id)
            values.put("product3_id", produit3Id)
            values.put("product4_id", produit4Id)
            values.put("product5_id", produit5Id)
            values.put("nbr_product", nbrproduit)
            values.put("nbr_product2", nbrproduit2)
            values.put("nbr_product3", nbrproduit3)
            values.put("nbr_product4", nbrproduit4)
            values.put("nbr_product5", nbrproduit5)
        }
        // Each local save marks the row as pending. It stays pending until synch_success_db sets
        // synchronise to 1, so synchAllEventsWS keeps resending it until then.
        values.put("synchronise", "0")
        return values
    }

    private fun db_save(values: ContentValues) {
        MainActivity.instance.db.insert("events", null, values)
    }

    /**
     * The local row is written before the server call. If the server has already accepted the row
     * (inserted = 1), only the changes are sent with updateEvent. Otherwise the whole event is
     * sent again with saveEvent.
     */
    private fun db_ws_update(values: ContentValues) {
        val db = MainActivity.instance.db
        db.update("events", values, "id = ?", arrayOf(id))
        if (isInsertedDB()) {
            // Both checks run after the update above, so they report whether the newly written
            // contact_id and parent_id are empty, not the old values.
            WebService.instance.updateEvent(this, !hasContactDB(), !hasAccountDB())
        } else
            WebService.instance.saveEvent(this)
    }

    private fun db_ws_save(values: ContentValues) {
        // lastIdDB must return a plain integer string. For example, "41" becomes 41, and the new
        // id is "42".
        id = (lastIdDB().toInt() + 1).toString()
        values.put("id", id)
        // inserted = 0 marks a row that exists only locally; synchAllEventsWS() resends such rows
        // with saveEvent until synch_success_db sets it to 1.
        values.put("inserted", "0")
        db_save(values)
        WebService.instance.saveEvent(this)
    }

    /**
     * Entry point for saving an event made or edited on the device. Whether an id is set picks
     * update or insert, and both paths end in a WebService call.
     */
    fun db_ws() {
        val values = prepare_data()
        if (id != "") {
            db_ws_update(values)
        } else {
            db_ws_save(values)
        }
    }

    /**
     * Gives true only when the row exists and its inserted column is exactly "1". A missing row
     * gives false, so the event is sent as new.
     */
    private fun isInsertedDB(): Boolean {
        var _inserted_db = ""
        var inserted = false
        val selectQuery = "SELECT inserted FROM events WHERE id = ?"
        val db = MainActivity.instance.db
        val cursor = db.rawQuery(selectQuery, arrayOf(id))
        if (cursor.moveToFirst()) {
            _inserted_db = cursor.getString(0)
        }
        cursor.close()
        if (_inserted_db == "1") inserted = true
        return inserted
    }

    /**
     * Gives false when no row matches the id, because _contact_id then stays "". An empty
     * contact_id also gives false.
     */
    private fun hasContactDB(): Boolean {
        var _contact_id = ""
        var haContactDB = true
        val selectQuery = "SELECT contact_id FROM events WHERE id = ?"
        val db = MainActivity.instance.db
        val cursor = db.rawQuery(selectQuery, arrayOf(id))
        if (cursor.moveToFirst()) {
            _contact_id = cursor.getString(0)
        }
        cursor.close()
        if (_contact_id == "") haContactDB = false
        return haContactDB
    }

    /**
     * Works like hasContactDB but checks parent_id, the account link. A missing row or an empty
     * value gives false.
     */
    private fun hasAccountDB(): Boolean {
        var _account_id = ""
        var hasAccountDB = true
        val selectQuery = "SELECT parent_id FROM events WHERE id = ?"
        val db = MainActivity.instance.db
        val cursor = db.rawQuery(selectQuery, arrayOf(id))
        if (cursor.moveToFirst()) {
            _account_id = cursor.getString(0)
        }
        cursor.close()
        if (_account_id == "") hasAccountDB = false
        return hasAccountDB
    }

    /**
     * seq is the server's sequence for this event. The row is found by the current local id and
     * renamed to the TABID.EVENT prefix plus seq, and it is marked both synchronised and inserted.
     * The id field of this object keeps its old value.
     */
    fun synch_success_db(seq: String) {
        val values = ContentValues()
        values.put("id", TABID.EVENT.stringvalue + seq)
        values.put("synchronise", "1")
        values.put("inserted", "1")

        val db = MainActivity.instance.db
        db.update("events", values, "id = ?", arrayOf(id))
        // Shows the progress overlay on the UI thread at once. After 500 ms the calendar is
        // refreshed and the overlay is hidden.
        MainActivity.instance.runOnUiThread { Utils.animateView(MainActivity.instance, WebService.instance.progressOverlay, View.VISIBLE, 0.4f, 200) }
        // Handler() with no argument binds to the looper of the calling thread, so this method
        // must be called from a thread that has one.
        val mHandler = Handler()
        mHandler.postDelayed({
            MainActivity.instance.refreshCalendarFragment()
            MainActivity.instance.runOnUiThread { Utils.animateView(MainActivity.instance, WebService.instance.progressOverlay, View.GONE, 0.0f, 200) }
        }, 500)
    }

    /**
     * Contact ids are stored with the TABID.CONTACT prefix, but the contacts table uses the bare
     * id. Trimming removes the joining space when a name part is empty, so "Ann" plus "" gives
     * "Ann".
     */
    fun contactNameDB(): String {
        if (contactid == "") return ""
        var _contactname = ""
        val selectQuery = "SELECT * FROM contacts WHERE id = ?"
        val db = MainActivity.instance.db
        val cursor = db.rawQuery(selectQuery, arrayOf(contactid.removePrefix(TABID.CONTACT.stringvalue)))
        if (cursor.moveToFirst()) {
            _contactname = cursor.getString(cursor.getColumnIndex("firstname")) + " " + cursor.getString(cursor.getColumnIndex("lastname"))
        }
        cursor.close()
        return _contactname.trim()
    }

    /**
     * Reads the users row by column position, 2 and 3, not by column name, so the result depends
     * on the order of the users table's columns.
     */
    fun duoNameDB(): String {
        if (duoId == "") return ""
        var _duoname = ""
            val selectQuery = "SELECT * FROM users WHERE id = ?"
            val db = MainActivity.instance.db
            val cursor = db.rawQuery(selectQuery, arrayOf(duoId.removePrefix(TABID.USER.stringvalue)))
            if (cursor.moveToFirst()) {
                _duoname = cursor.getString(2) + " " + cursor.getString(3)
            }
            cursor.close()
        return _duoname.trim()
    }

    /**
     * For users who are neither pharmacie nor medecin, the account name is followed by " / " and
     * the industry. It gives "" when there is no parent_id or no matching account.
     */
    fun compteNameDB(): String {
        if (parentid == "") return ""
        var _comptename = ""
        val selectQuery = "SELECT * FROM comptes WHERE accountid = ?"
        val db = MainActivity.instance.db
        val cursor = db.rawQuery(selectQuery, arrayOf(parentid.removePrefix(TABID.ACCOUNT.stringvalue)))
        if (cursor.moveToFirst()) {
            _comptename = cursor.getString(cursor.getColumnIndex("accountname"))
            if (!prefs.isPharmacie() && !prefs.isMedecin())
                _comptename += " / " + cursor.getString(cursor.getColumnIndex("industry"))
        }
        cursor.close()
        return _comptename
    }

    private fun lastIdDB(): String {
        // The first query returns the greatest id that contains no 'x', compared as a number, so
        // "10" sorts above "9"; only when that row exists and is non-null is it returned unchanged.
        val selectQuery = "SELECT id FROM events WHERE id NOT LIKE '%x%' ORDER BY CAST(id AS INTEGER) DESC LIMIT 1" // last inserted record
        // Fallback: substr(id,4) drops the first three characters before the cast, so an id like
        // "abc57" counts as 57.
        val selectQuery2 = "SELECT MAX(cast(substr(id,4) as int)) FROM events"
        var _maxid = "0"
        val fallbackId: String
        val db1 = MainActivity.instance.db
        val cursor1 = db1.rawQuery(selectQuery, null)
        if (cursor1 != null && cursor1.moveToFirst()) {
            if (cursor1.getString(0) != null) {
                return cursor1.getString(0).also { cursor1.close() }
            }
            // A matching row was found, but its id was NULL.
            fallbackId = "0"
        } else {
            // No row matched the first query.
            fallbackId = ""
        }
        cursor1?.close()
        // Otherwise use the highest numeric suffix among all event ids
        val db2 = MainActivity.instance.db
        val cursor2 = db2.rawQuery(selectQuery2, null)
        if (cursor2 != null && cursor2.moveToFirst()) {
            if (cursor2.getString(0) != null) {
                _maxid = cursor2.getString(0)
            }
        } else {
            // MAX without GROUP BY returns one row even on an empty table, holding NULL. In that
            // case this branch does not run, and _maxid keeps its starting "0".
            _maxid = fallbackId
        }
        cursor2.close()
        _maxid = _maxid.removePrefix(TABID.EVENT.stringvalue)
        return (_maxid)
    }

    /**
     * Slots 1 to 4 are always added, with "" for an unset or unknown product, so the positions
     * match the product slots. Slot 5 is only added when it is set, so the list holds 4 or 5
     * names.
     */
    fun productsNameDB(): List<String> {
        val produitsArray: MutableList<String> = ArrayList()
        produitsArray.add(productNameDB())
        produitsArray.add(product2NameDB())
        produitsArray.add(product3NameDB())
        produitsArray.add(product4NameDB())
        if (produit5Id != "") produitsArray.add(product5NameDB())
        return produitsArray
    }

    /**
     * Removes the TABID.PRODUCT prefix before the lookup, because products are keyed by the bare
     * id. It gives "" when the slot is empty or no product matches. The four methods below do the
     * same for slots 2 to 5.
     */
    private fun productNameDB(): String {
        if (produitId == "") return ""
        var result = ""
        val db = MainActivity.instance.db
        val cursor = db.rawQuery("SELECT * FROM products WHERE id = ?", arrayOf(produitId.removePrefix(TABID.PRODUCT.stringvalue)))
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("productname"))
        }
        cursor.close()
        return result
    }

    private fun product2NameDB(): String {
        if (produit2Id == "") return ""
        var result = ""
        val db = MainActivity.instance.db
        val cursor = db.rawQuery("SELECT * FROM products WHERE id = ?", arrayOf(produit2Id.removePrefix(TABID.PRODUCT.stringvalue)))
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("productname"))
        }
        cursor.close()
        return result
    }

    private fun product3NameDB(): String {
        if (produit3Id == "") return ""
        var result = ""
        val db = MainActivity.instance.db
        val cursor = db.rawQuery("SELECT * FROM products WHERE id = ?", arrayOf(produit3Id.removePrefix(TABID.PRODUCT.stringvalue)))
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("productname"))
        }
        cursor.close()
        return result
    }

    private fun product4NameDB(): String {
        if (produit4Id == "") return ""
        var result = ""
        val db = MainActivity.instance.db
        val cursor = db.rawQuery("SELECT * FROM products WHERE id = ?", arrayOf(produit4Id.removePrefix(TABID.PRODUCT.stringvalue)))
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("productname"))
        }
        cursor.close()
        return result
    }

    private fun product5NameDB(): String {
        if (produit5Id == "") return ""
        var result = ""
        val db = MainActivity.instance.db
        val cursor = db.rawQuery("SELECT * FROM products WHERE id = ?", arrayOf(produit5Id.removePrefix(TABID.PRODUCT.stringvalue)))
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("productname"))
        }
        cursor.close()
        return result
    }



    companion object {
        /**
         * Shared buffer between addEvent, which fills it, and saveAllValuesDB, which writes it on
         * a background thread and then replaces it with a new list. clearEventsDB also resets it.
         */
        var eventValues: MutableList<ContentValues> = ArrayList()

        /**
         * Maps the server's JSON keys to table columns. The product ids come from the produit keys
         * and the counts from the cf_ keys. JSONObject.getString throws JSONException if a key is
         * absent, so the server must send every key listed here.
         */
        private fun addEvent(json: JSONObject) {
            val values = ContentValues()
            values.put("id", json.getString("id"))
            values.put("subject", json.getString("subject"))
            values.put("activitytype", json.getString("activitytype"))
            values.put("location", json.getString("location"))
            values.put("date_start", json.getString("date_start"))
            values.put("time_start", json.getString("time_start"))
            values.put("due_date", json.getString("due_date"))
            values.put("time_end", json.getString("time_end"))
            values.put("eventstatus", json.getString("eventstatus"))
            values.put("taskpriority", json.getString("taskpriority"))
            values.put("parent_id", json.getString("parent_id"))
            values.put("contact_id", json.getString("contact_id"))
            values.put("description", json.getString("description"))
            values.put("duo_id", json.getString("duo_id"))
            if (prefs.isMedecin()) {
                values.put("product_id", json.getString("produit_id"))
                values.put("product2_id", json.getString("produit2_id"))
                values.put("product3_id", json.getString("produit3_id"))
                values.put("product4_id", json.getString("produit4_id"))
                values.put("product5_id", json.getString("produit5_id"))
                values.put("nbr_product", json.getString("cf_1029"))
                values.put("nbr_product2", json.getString("cf_1031"))
                values.put("nbr_product3", json.getString("cf_1033"))
                values.put("nbr_product4", json.getString("cf_1035"))
                values.put("nbr_product5", json.getString("cf_1037"))
            }
            // Rows from the server arrive already synchronised and inserted, so synchAllEventsWS()
            // never sends them back.
            values.put("synchronise", "1")
            values.put("inserted", "1")

            val stringId = json.getString("id")
            // Ids already in the table are skipped on a first full load; an incremental sync keeps
            // them, and saveAllValuesDB updates those rows with the server's changes.
            if (prefs.LAST_EVENT_SYNCH != "" || !isExiste(stringId)) eventValues.add(values)
        }

        /**
         * True when at least one row has this exact id. The id is compared as stored, prefix
         * included.
         */
        fun isExiste(id: String): Boolean {
            val selectQuery = "SELECT * FROM events WHERE id = ?"
            val db = MainActivity.instance.db
            val cursor = db.rawQuery(selectQuery, arrayOf(id))
            val count = cursor.count
            cursor.close()
            return count > 0
        }

        /**
         * Gives a blank Event with id "" when no row matches. Calling db_ws on that object inserts
         * a new event instead of updating one.
         */
        fun getEvent(eventId: String): Event {
            val event = Event()
            val selectQuery = "SELECT * FROM events WHERE id = ?"
            val db = MainActivity.instance.db
            val cursor = db.rawQuery(selectQuery, arrayOf(eventId))
            val result = if (cursor != null && cursor.moveToFirst()) Event(cursor) else event
            cursor.close()
            return result
        }


        /**************************************************************************/
        // MARK: *************Insert/update/dalete events from db**************
        /**************************************************************************/
        fun clearEventsDB() {
            // Drops the buffered server rows and deletes only the synchronised rows. Local edits
            // with synchronise = 0 stay, so a later synchAllEventsWS can still send them.
            eventValues = ArrayList()
            MainActivity.instance.db.execSQL("DELETE FROM events WHERE synchronise = 1")
        }

        /**
         * With synch true, each buffered row is an upsert: rows whose id exists are updated, and
         * the others are inserted. With synch false, rows are only inserted, because addEvent has
         * already left out ids that were stored.
         */
        private fun saveAllValuesDB(synch: Boolean) {
            doAsync {
                val db = MainActivity.instance.db
                db.beginTransaction()
                for (values in eventValues) {
                    if (synch){
                        val eid = values["id"] as String
                        if (isExiste(eid))
                            db.update("events", values, "id = ?", arrayOf(eid))
                        else
                            db.insert("events", null, values)
                    }
                    else
                        db.insert("events", null, values)
                }
                // Without setTransactionSuccessful, endTransaction rolls back every insert and
                // update made in this batch.
                db.setTransactionSuccessful()
                db.endTransaction()
                eventValues = ArrayList()
                eventValues.clear()
            }
        }

        /**
         * Decides once per call, from LAST_EVENT_SYNCH, whether this is a first full load or an
         * incremental sync. An empty array writes nothing. The method returns before the
         * background write is done.
         */
        fun saveAllEventsDB(jsonArray: JSONArray) {
            val synch = prefs.LAST_EVENT_SYNCH != ""
            var json: JSONObject
            val i_max = jsonArray.length() - 1
            if (i_max >= 0) {
                for (i in 0..i_max) {
                    json = jsonArray.getJSONObject(i)
                    addEvent(json)
                }
                saveAllValuesDB(synch)
            }
        }

        /**
         * True when the table has no rows at all. Only whether a first row exists is checked.
         */
        fun isEventsEmpty(): Boolean {
            val selectQuery = "SELECT id, date_start, time_start, due_date, time_end, eventstatus, parent_id FROM events"
            val db = MainActivity.instance.db
            val cursor = db.rawQuery(selectQuery, null)
            return (cursor == null || !cursor.moveToFirst()).also { cursor?.close() }
        }

        /**
         * Fills only the seven selected columns. The other fields of each Event stay "".
         */
        fun getEventsDB() : MutableList<Event> {
            val eventList = mutableListOf<Event>()
            val selectQuery = "SELECT id, date_start, time_start, due_date, time_end, eventstatus, parent_id FROM events"
            val db = MainActivity.instance.db
            val cursor = db.rawQuery(selectQuery, null)
            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val event = Event()
                    event.id = cursor.getString(EVENTINDEX.ID.index)
                    event.startdate = cursor.getString(1)
                    event.starttime = cursor.getString(2)
                    event.datedue = cursor.getString(3)
                    event.endtime = cursor.getString(4)
                    event.status = cursor.getString(5)
                    event.parentid = cursor.getString(6)
                    eventList.add(event)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return eventList
        }

        fun getEventsDBBetween(datestart: String, dateend: String, sort: Boolean = false) : MutableList<EventSimple> {
            val eventsList = mutableListOf<EventSimple>()
            // The join matches a bare parent_id or one whose prefix ends in "x" before the account
            // id, so "11x11" finds account 11 and not account 1; the date range is inclusive at
            // both ends.
            var selectQuery = "SELECT id, date_start, time_start, due_date, time_end, eventstatus, parent_id, c.accountname, c.industry FROM events e LEFT OUTER JOIN comptes c ON (e.parent_id = c.accountid OR e.parent_id like '%x' || c.accountid)  WHERE date_start >= ? and date_start <= ?"
            // Newest start date first. Without sort, SQLite guarantees no row order.
            if (sort)
                selectQuery += " ORDER BY date_start DESC"
            val db = MainActivity.instance.db
            val cursor = db.rawQuery(selectQuery, arrayOf(datestart, dateend))
            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val event = EventSimple()
                    event.id = cursor.getString(EVENTINDEX.ID.index)
                    event.startdate = cursor.getString(1)
                    event.starttime = cursor.getString(2)
                    event.datedue = cursor.getString(3)
                    event.endtime = cursor.getString(4)
                    event.status = cursor.getString(5)
                    event.parentid = cursor.getString(6)
                    // comptename is only set when the join found an account. It is built the same
                    // way as in compteNameDB, with the industry added for users who are neither
                    // pharmacie nor medecin.
                    if (cursor.getString(7) != null) {
                        event.comptename = cursor.getString(7)
                        if (!prefs.isPharmacie() && !prefs.isMedecin())
                            event.comptename += " / " + cursor.getString(8)
                    }
                    eventsList.add(event)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return eventsList
        }

        /**
         * Counts events per start date. The end date is exclusive here, unlike getEventsDBBetween.
         * Each inner list is [date, count]: two events on day D give [D, "2"]. Dates are compared
         * as text, so the stored format must sort in date order.
         */
        fun getNbrEventsDBBetween(datestart: String, dateend: String) : MutableList<MutableList<String>> {
            val eventList = mutableListOf<MutableList<String>>()
            val selectQuery = "SELECT date_start, COUNT(*) FROM events WHERE date_start >= ? and date_start < ? GROUP BY date_start"
            val db = MainActivity.instance.db
            val cursor = db.rawQuery(selectQuery, arrayOf(datestart, dateend))
            // looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val eventRes = mutableListOf<String>()
                    eventRes.add(cursor.getString(0))
                    eventRes.add(cursor.getString(1))
                    eventList.add(eventRes)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return eventList
        }

        /**
         * Two passes. Rows the server has never accepted are sent in full with saveEvent. Rows it
         * has accepted but that were edited locally are sent with updateEvent.
         */
        fun synchAllEventsWS() {
            //States that have not been updated at all
            val selectQuery = "SELECT * FROM events WHERE synchronise = 0 and inserted = 0"
            val db = MainActivity.instance.db
            val cursor = db.rawQuery(selectQuery, null)
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    val event = Event(cursor)
                    WebService.instance.saveEvent(event)
                } while (cursor.moveToNext())
            }
            cursor.close()

            //States that haven't synchronized yet
            val selectQuery1 = "SELECT * FROM events WHERE synchronise = 0 and inserted = 1"
            val cursor1 = db.rawQuery(selectQuery1, null)
            if (cursor1.moveToFirst()) {
                do {
                    val event = Event(cursor1)
                    // Both checks query by the id read from this row, so they match the
                    // empty-contact and empty-account flags that db_ws_update sends for the same
                    // event.
                    val hasContact = event.hasContactDB()
                    val hasAccount = event.hasAccountDB()
                    WebService.instance.updateEvent(event, !hasContact, !hasAccount)
                } while (cursor1.moveToNext())
            }
            cursor1.close()
        }
    }
}
