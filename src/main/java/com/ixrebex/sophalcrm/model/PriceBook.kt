/*
 * Mirrors price books received as JSON into the local pricebook SQLite table and reads them back
 * as objects. saveAllPriceBooks replaces the table's rows one insert at a time through
 * addPriceBook, and getAllPriceBook builds one PriceBook per row through the private cursor
 * constructor. Every database call goes through MainActivity.instance.db, so that instance must be
 * ready before any method here runs.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The name is file-private, so each model file can declare its own TABLENAME for its own table.
 */
private const val TABLENAME = "pricebook"

class PriceBook {
    var id = ""
    var pricebookno = ""
    var bookname = ""

    /**
     * Reads the cursor's current row, which must contain id, pricebook_no and bookname columns;
     * only the companion's query creates instances.
     */
    private constructor(cursor: Cursor) {
        id = cursor.getString(cursor.getColumnIndex("id"))
        pricebookno = cursor.getString(cursor.getColumnIndex("pricebook_no"))
        bookname = cursor.getString(cursor.getColumnIndex("bookname"))
    }

    companion object {

        /**
         * The JSON key pricebookid goes into the id column, and getString throws JSONException if
         * any of the three keys is missing. Returns false when insert reports -1.
         */
        private fun addPriceBook(jsonObject: JSONObject) : Boolean {
            val priceBookValues = ContentValues()
            priceBookValues.put("id", jsonObject.getString("pricebookid"))
            priceBookValues.put("pricebook_no", jsonObject.getString("pricebook_no"))
            priceBookValues.put("bookname", jsonObject.getString("bookname"))

            val result: Long = MainActivity.instance.db.insert(TABLENAME, null, priceBookValues)

            return result != -1L
        }

        private fun clearPriceBookDB() {
            MainActivity.instance.db.execSQL("DELETE FROM " + TABLENAME)
        }

        /**
         * An empty array leaves the table untouched, so an empty sync keeps the stored books;
         * otherwise the table is emptied first and each object is inserted in array order, with
         * the insert results ignored.
         */
        fun saveAllPriceBooks(jsonArray: JSONArray) {
            if (jsonArray.length() > 0) {
                clearPriceBookDB()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    addPriceBook(jsonObject)
                }
            }
        }


        fun getAllPriceBook(): MutableList<PriceBook> {
            val allPriceBook = mutableListOf<PriceBook>()
            // No ORDER BY is given, so the rows come back in whatever order SQLite returns them.
            val cursor = MainActivity.instance.db.rawQuery("SELECT * FROM " + TABLENAME, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    allPriceBook.add(PriceBook(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return allPriceBook
        }

    }

}
