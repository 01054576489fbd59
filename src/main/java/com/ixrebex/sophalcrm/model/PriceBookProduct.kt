/*
 * Stores, for each product, the list price it has in each price book, in the local
 * pricebookproduct table, filled from a JSON array and queried by product.
 * saveAllPriceBookProducts replaces the table with the array's entries, and the two getPriceBook
 * overloads read either every book's price for one product or the price under one given book.
 * Prices stay strings all the way from the JSON to the caller. As in the other models, the
 * database comes from MainActivity.instance.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import org.json.JSONArray
import org.json.JSONObject

private const val TABLENAME = "pricebookproduct"

class PriceBookProduct {
    var pricebookid = ""
    var productid = ""
    var listprice = ""


    /**
     * Expects pricebookid, productid and listprice columns in the current row; only the
     * one-product lookup creates instances.
     */
    private constructor(cursor: Cursor) {
        pricebookid = cursor.getString(cursor.getColumnIndex("pricebookid"))
        productid = cursor.getString(cursor.getColumnIndex("productid"))
        listprice = cursor.getString(cursor.getColumnIndex("listprice"))
    }

    companion object {

        /**
         * getString throws JSONException when a key is absent; an insert result of -1 becomes
         * false, which the caller ignores.
         */
        private fun addPriceBookProduct(jsonObject: JSONObject) : Boolean {
            val priceBookValues = ContentValues()
            priceBookValues.put("pricebookid", jsonObject.getString("pricebookid"))
            priceBookValues.put("productid", jsonObject.getString("productid"))
            priceBookValues.put("listprice", jsonObject.getString("listprice"))

            val result: Long = MainActivity.instance.db.insert(TABLENAME, null, priceBookValues)

            return result != -1L
        }

        private fun clearPriceBookProduct() {
            MainActivity.instance.db.execSQL("DELETE FROM " + TABLENAME)
        }

        /**
         * Same replace-all rule as the price books: nothing is cleared when the array is empty,
         * otherwise the table is wiped and each entry is inserted in turn.
         */
        fun saveAllPriceBookProducts(jsonArray: JSONArray) {
            if (jsonArray.length() > 0) {
                clearPriceBookProduct()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    addPriceBookProduct(jsonObject)
                }
            }
        }


        /**
         * Builds a map from price book id to list price for one product, and a later row with the
         * same pricebookid overwrites the earlier entry. When the product has no rows it returns
         * null rather than an empty map, so callers must check for null.
         */
        fun getPriceBook(productId: String): Map<String, String>? {
            val allPriceBook =  mutableMapOf<String, String>()
            val cursor = MainActivity.instance.db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE productid = ?", arrayOf(productId))
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val bookProduct = PriceBookProduct(cursor)
                    allPriceBook[bookProduct.pricebookid] = bookProduct.listprice
                } while (cursor.moveToNext())

                cursor.close()
                return allPriceBook
            }
            cursor.close()
            return null
        }

        /**
         * The type argument is matched against the pricebookid column. Example: productId "12" and
         * type "3" return the listprice of the first row holding both values, or "" when there is
         * none, so an empty string means that no price was found.
         */
        fun getPriceBook(productId: String, type: String): String {
            val cursor = MainActivity.instance.db.rawQuery("SELECT listprice FROM " + TABLENAME + " WHERE productid = ? and pricebookid = ?", arrayOf(productId, type))
            if (cursor != null && cursor.moveToFirst()) {
                val listPrice = cursor.getString(0)
                cursor.close()
                return listPrice
            }
            cursor.close()
            return ""
        }

    }

}
