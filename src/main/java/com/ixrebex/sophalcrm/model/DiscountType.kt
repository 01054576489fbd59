/*
 * Stores discount options from server JSON in the discountstypes table and reads them back either
 * as DiscountType objects or as plain labels. saveAllDiscounts replaces the table contents from a
 * non-empty array, taking the id and label from the cf_1133id and cf_1133 fields. Each label is
 * passed through Utils.fixEncoding before it is stored. getAllDiscounts and getDiscountsDB each
 * run a full query on MainActivity.instance.db and build rows with the private cursor constructor.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.util.Utils
import org.json.JSONArray
import org.json.JSONObject

private val TABLENAME = "discountstypes"

class DiscountType private constructor(cursor: Cursor) {
    var id = ""
    var discount = ""

    init {

            // Both columns must be present in the cursor, since getColumnIndex gives -1 for a
            // missing one and getString then throws.
            id = cursor.getString(cursor.getColumnIndex("id"))
            discount = cursor.getString(cursor.getColumnIndex("discount"))
    }

    companion object {


        /**
         * The server fields cf_1133id and cf_1133 become the id and discount columns. A missing
         * field throws JSONException.
         */
        private fun addDiscount(json: JSONObject): Boolean {

                    val insertvalues = ContentValues()
                    insertvalues.put("id", json.getString("cf_1133id"))
                    val disc = json.getString("cf_1133")
                    insertvalues.put("discount", Utils.fixEncoding(disc))

                    // Insert the new row, returning the row id of the new row
                    return MainActivity.instance.db.insert(TABLENAME, null, insertvalues) != -1L
        }

        private fun clearDiscountDB() {
                    MainActivity.instance.db.execSQL("DELETE FROM $TABLENAME")
        }

        /**
         * Does nothing for an empty array, so a download with no discounts keeps the previous
         * ones. Otherwise the table is cleared before the inserts.
         */
        fun saveAllDiscounts(jsonArray: JSONArray) {
            if (jsonArray.length() > 0) {
                clearDiscountDB()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    addDiscount(jsonObject)
                }
            }
        }


        fun getAllDiscounts(): List<DiscountType> {
            val DiscountsList = ArrayList<DiscountType>()
            val cursor = MainActivity.instance.db.rawQuery(
                    "SELECT * FROM $TABLENAME",
                    null
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DiscountsList.add(DiscountType(cursor))
                    } while (cursor.moveToNext())
                }
            }
            cursor.close()
            return DiscountsList
        }

        /**
         * Returns labels only, led by an empty string. With stored discounts A and B the result is
         * ["", "A", "B"], so row n sits at list position n+1, and an empty table gives [""].
         */
        fun getDiscountsDB(): List<String> {
            val DiscountsList = ArrayList<String>()
            DiscountsList.add("")
            val cursor = MainActivity.instance.db.rawQuery(
                    "SELECT * FROM $TABLENAME",
                    null
            )
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DiscountsList.add(DiscountType(cursor).discount)
                    } while (cursor.moveToNext())
                }
            }
            cursor.close()
            return DiscountsList
        }

    }
}
