/*
 * Keeps a local SQLite copy of packs received as JSON and reads them back either as Pack objects
 * or as id-to-label maps for lookup. saveAllPacks feeds each JSON object to addPack, which maps
 * the incoming keys to local column names and inserts or updates by potentialid, while clearPacks
 * empties the table. Every read and write goes through the database held by MainActivity.instance,
 * so it must be open before any call. A Pack is built either from a cursor row or left empty by
 * the public constructor.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixrebex.sophalcrm.MainActivity
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * This is file-private, so only the queries in this file use the packs table name.
 */
private val TABLENAME: String = "packs"

class Pack : Serializable {
    /**
     * Every field is stored and read as text, including amounts and discounts.
     */
    var potentialid = ""
    var potential_no = ""
    var related_to = ""
    var potentialname = ""
    var closingdate = ""
    var sales_stage = ""
    var montant1 = ""
    var montant2 = ""
    var montant3 = ""
    var montant4 = ""
    var montant5 = ""
    var montant6 = ""
    var montant7 = ""
    var remise1 = ""
    var remise2 = ""
    var remise3 = ""
    var remise4 = ""
    var remise5 = ""
    var remise6 = ""
    var remise7 = ""

    /**
     * Reads the row the cursor is already positioned on; it neither moves nor closes the cursor,
     * which remains the caller's job.
     */
    private constructor (cursor: Cursor) {
        potentialid = cursor.getString(cursor.getColumnIndex("potentialid"))
        potential_no = cursor.getString(cursor.getColumnIndex("potential_no"))
        related_to = cursor.getString(cursor.getColumnIndex("related_to"))
        potentialname = cursor.getString(cursor.getColumnIndex("potentialname"))
        closingdate = cursor.getString(cursor.getColumnIndex("closingdate"))
        sales_stage = cursor.getString(cursor.getColumnIndex("sales_stage"))
        montant1 = cursor.getString(cursor.getColumnIndex("montant1"))
        montant2 = cursor.getString(cursor.getColumnIndex("montant2"))
        montant3 = cursor.getString(cursor.getColumnIndex("montant3"))
        montant4 = cursor.getString(cursor.getColumnIndex("montant4"))
        montant5 = cursor.getString(cursor.getColumnIndex("montant5"))
        montant6 = cursor.getString(cursor.getColumnIndex("montant6"))
        montant7 = cursor.getString(cursor.getColumnIndex("montant7"))
        remise1 = cursor.getString(cursor.getColumnIndex("remise1"))
        remise2 = cursor.getString(cursor.getColumnIndex("remise2"))
        remise3 = cursor.getString(cursor.getColumnIndex("remise3"))
        remise4 = cursor.getString(cursor.getColumnIndex("remise4"))
        remise5 = cursor.getString(cursor.getColumnIndex("remise5"))
        remise6 = cursor.getString(cursor.getColumnIndex("remise6"))
        remise7 = cursor.getString(cursor.getColumnIndex("remise7"))
    }

    constructor () {

    }

    companion object {
        /**
         * Upserts one pack: the local row with the same potentialid is updated if it exists,
         * otherwise a new row is inserted.
         */
        private fun addPack(pack: JSONObject) : Boolean {
            val contentValues = ContentValues()
            contentValues.put("potentialid", pack.getString("potentialid"))
            contentValues.put("potential_no", pack.getString("potential_no"))
            contentValues.put("related_to", pack.getString("related_to"))
            contentValues.put("potentialname", pack.getString("potentialname"))
            contentValues.put("closingdate", pack.getString("closingdate"))
            contentValues.put("sales_stage", pack.getString("sales_stage"))
            // The seven amount columns and seven discount columns take their values from numbered
            // custom-field keys in the JSON; getString throws JSONException if any of these keys
            // is missing.
            contentValues.put("montant1", pack.getString("cf_903"))
            contentValues.put("montant2", pack.getString("cf_909"))
            contentValues.put("montant3", pack.getString("cf_917"))
            contentValues.put("montant4", pack.getString("cf_923"))
            contentValues.put("montant5", pack.getString("cf_929"))
            contentValues.put("montant6", pack.getString("cf_935"))
            contentValues.put("montant7", pack.getString("cf_1067"))
            contentValues.put("remise1", pack.getString("cf_1097"))
            contentValues.put("remise2", pack.getString("cf_1101"))
            contentValues.put("remise3", pack.getString("cf_1105"))
            contentValues.put("remise4", pack.getString("cf_1109"))
            contentValues.put("remise5", pack.getString("cf_1113"))
            contentValues.put("remise6", pack.getString("cf_1117"))
            contentValues.put("remise7", pack.getString("cf_1121"))

            val db = MainActivity.instance.db

            // update returns the number of changed rows as an Int and insert returns the new row
            // id as a Long, so the result is turned into a string and back into an Int so both can
            // be compared the same way.
            var requestID =
            if (packExist(contentValues.get("potentialid") as String))
                db.update(TABLENAME, contentValues, "potentialid = ?",
                        arrayOf<String>(contentValues.get("potentialid") as String))
            else
                db.insert(TABLENAME, null, contentValues)

            // Only -1, which insert returns on failure, yields false; an update that changes zero
            // rows still counts as success.
            return if (requestID.toString().toInt() == -1)
                false
            else
                true
        }

        fun clearPacks() {
            val db = MainActivity.instance.db
            db.execSQL("DELETE FROM $TABLENAME")
        }

        /**
         * The result of each addPack is ignored, so one failed row does not stop the rest; an
         * empty array does nothing.
         */
        fun saveAllPacks(jsonArray: JSONArray) {
            if (jsonArray.length() > 0) {
                for (i in 0..jsonArray.length() - 1) {
                    val obj: JSONObject = jsonArray.getJSONObject(i)
                    addPack(obj)
                }
            }
        }

        /**
         * Returns every row of the table in the order SQLite yields them, with no filter or limit.
         */
        fun getTopPacks() : MutableList<Pack> {
            val packs  = mutableListOf<Pack>()
            val db = MainActivity.instance.db
            val cursor = db.rawQuery("SELECT * from $TABLENAME", null)

            if (cursor != null && cursor.moveToFirst())
                do {
                    packs.add(Pack(cursor))
                } while (cursor.moveToNext())

            cursor.close()

            return packs
        }

        /**
         * The map is keyed by potentialid, so a repeated id keeps only its last label;
         * mutableMapOf keeps the order in which rows were read.
         */
        fun filterPacksName(text: String) : MutableMap<String, String> {

            var packNamesAndId = mutableMapOf<String, String>()
            var packName: String = ""
            var packID = ""
            var relatedTo = ""
            val db: SQLiteDatabase  = MainActivity.instance.db
            var query = "SELECT * FROM $TABLENAME ORDER BY upper(potentialname) limit 3000"
            var args: Array<String>? = null

            // Text of two characters or fewer lists all packs, sorted case-insensitively by name
            // and capped at 3000. Three or more characters match names containing the text
            // anywhere, so "abc" becomes "%abc%", with no sorting or cap.
            if (text.length > 2) {
                query = "SELECT * FROM $TABLENAME WHERE potentialname" +" like ?"
                args = arrayOf("%$text%")
            }

            val cursor = db.rawQuery(query, args)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    packID = cursor.getString(cursor.getColumnIndex("potentialid"))
                    packName = cursor.getString(cursor.getColumnIndex("potentialname"))
                    relatedTo = cursor.getString(cursor.getColumnIndex("related_to"))
                    // The label is the pack name, a dash, and the account name looked up from
                    // related_to, giving "Pack A - " followed by that name.
                    packName = packName + " - " + Compte.getCompteNameByID(relatedTo)
                    packNamesAndId.put(packID, packName)
                } while (cursor.moveToNext())
            }

            cursor.close()

            return packNamesAndId
        }

        /**
         * The table counts as empty when the cursor cannot move to a first row.
         */
        fun isPacksEmpty(): Boolean {
            val db: SQLiteDatabase = MainActivity.instance.db
            val query = "SELECT * FROM $TABLENAME"

            val cursor = db.rawQuery(query, null)
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close()
                return false
            }

            cursor?.close()
            return true
        }

        /**
         * addPack uses this to choose between update and insert.
         */
        fun packExist(id: String): Boolean {
            val db: SQLiteDatabase = MainActivity.instance.db
            var query = "SELECT * FROM $TABLENAME"+ " WHERE potentialid = ?"

            val cursor = db.rawQuery(query, arrayOf(id))
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close()
                return true
            }

            cursor?.close()
            return false
        }

        /**
         * Returns null when no row has this id; the cursor is closed on both paths.
         */
        fun getPackDB(packid: String) : Pack? {
            val db: SQLiteDatabase = MainActivity.instance.db
            var query = "SELECT * FROM $TABLENAME"+ " WHERE potentialid = ?"

            val cursor = db.rawQuery(query, arrayOf(packid))
            if (cursor != null && cursor.moveToFirst()) {
                return Pack(cursor).also { cursor.close() }
            }

            cursor.close()
            return null
        }

        fun updatePack(values: ContentValues) {
        }

    }

}
