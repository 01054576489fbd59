/*
 * Keeps a local SQLite copy of sales order statuses and maps status labels between the stored
 * English values and French display text. saveAllSalesOrderStatus replaces the table contents from
 * a server JSON array, and getAllSalesOrderStatus reads every row back through the private cursor
 * constructor. The two translate functions are plain lookups on the companion object, so they can
 * be used without loading a row.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.util.Utils
import org.json.JSONArray
import org.json.JSONObject

private val TABLENAME = "salesorderstatus"

/**
 * Private and built from a cursor already positioned on a row; within this class only
 * getAllSalesOrderStatus creates instances.
 */
class SalesOrderStatus private constructor(cursor: Cursor) {
    var salesorderstatusid = ""
    var salesorderstatus = ""

    init {
        salesorderstatusid = cursor.getString(cursor.getColumnIndex("salesorderstatusid"))
        salesorderstatus = cursor.getString(cursor.getColumnIndex("salesorderstatus"))
    }

    fun translatedSalesOrderStatus(): String {
        return translateSalesOrderStatus(salesorderstatus)
    }

    companion object {
        /**
         * Unknown labels return an empty string, and French input also returns one unless it is a
         * value that maps to itself; "Controlé" and "Paiement rejeté" pass through unchanged.
         */
        fun translateSalesOrderStatus(salesorder_status: String): String {
            return when (salesorder_status) {
                "Created" -> "Créé le"
                "Controlé" -> "Controlé"
                "Paiement rejeté" -> "Paiement rejeté"
                "Delivered" -> "Livré"
                "Approved" -> "Approuvé"
                "Cancelled" -> "Annulé"
                else -> ""
            }
        }

        /**
         * Inverse of translateSalesOrderStatus for the six known labels, so a round trip gives
         * back the original value; any other label yields an empty string.
         */
        fun reversetranslateSalesOrderStatus(salesorder_status: String): String {
            return when (salesorder_status) {
                "Créé le" -> "Created"
                "Controlé" -> "Controlé"
                "Paiement rejeté" -> "Paiement rejeté"
                "Livré" -> "Delivered"
                "Approuvé" -> "Approved"
                "Annulé" -> "Cancelled"
                else -> ""
            }
        }

        private fun clearSalesOrderStatus() {
            val db = MainActivity.instance.db
            db.execSQL("DELETE FROM " + TABLENAME)
        }

        private fun addSalesOrderStatus(json: JSONObject): Boolean {
            val db = MainActivity.instance.db
            val values = ContentValues()
            // The JSON keys sostatusid and sostatus differ from the column names, and a missing
            // key makes getString throw JSONException.
            values.put("salesorderstatusid", json.getString("sostatusid"))
            var salesorderstatus = json.getString("sostatus")
            values.put(
                "salesorderstatus",
                Utils.fixEncoding(salesorderstatus)
            )
            // insert returns -1 on a database error, which becomes false here;
            // saveAllSalesOrderStatus ignores the result.
            val id = db.insert(TABLENAME, null, values)
            return id != -1L
        }

        fun saveAllSalesOrderStatus(jsonArray: JSONArray) {
            // An empty array keeps the existing rows; otherwise the table is wiped first, so its
            // contents match the array rather than being merged with it.
            if (jsonArray.length() > 0) {
                clearSalesOrderStatus()
                for (i in 0 until jsonArray.length()) {
                    addSalesOrderStatus(jsonArray.getJSONObject(i))
                }
            }
        }

        fun getAllSalesOrderStatus(): List<SalesOrderStatus> {
            val db = MainActivity.instance.db
            val res = db.rawQuery("SELECT * FROM " + TABLENAME, null)
            val salesorders = ArrayList<SalesOrderStatus>()
            // An empty table skips the loop and returns an empty list.
            if (res != null && res.moveToFirst()) {
                do {
                    val salesOrderStatus = SalesOrderStatus(res)
                    salesorders.add(salesOrderStatus)
                } while (res.moveToNext())
            }
            res.close()
            return salesorders
        }

    }


}
