/*
 * Keeps a local copy of products in the products SQLite table, built from JSON and read back as
 * Product objects or as names. saveAllProductsDB clears both the table and the pending list
 * productValues, then addProduct turns each JSON object into a ContentValues entry in that list,
 * and saveAllValuesDB inserts the whole list in one transaction. The read methods list all
 * products or only active ones, look one up by id or by exact name, or return the names that match
 * a piece of text. The pending list is shared companion state, so two saves running at once would
 * fill and write the same list.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.Utils
import org.json.JSONArray
import org.json.JSONObject

private const val TABLENAME = "products"

/**
 * The public empty constructor yields a blank product whose fields are all empty strings.
 */
class Product() {
    var id = ""
    var productno = ""
    var productname = ""
    var dci = ""
    var forme = ""
    var active = ""
    var qtyinstock = ""
    var unitprice = ""
    var imagepath = ""

    /**
     * Only id, product_no and productname are read unconditionally. Each other field is copied
     * only when its column exists in the cursor and is not NULL, so a missing column or a NULL
     * value leaves the field as "".
     */
    private constructor(cursor: Cursor) : this() {
        id = cursor.getString(cursor.getColumnIndex("id"))
        productno = cursor.getString(cursor.getColumnIndex("product_no"))
        productname = cursor.getString(cursor.getColumnIndex("productname"))
        if (cursor.getColumnIndex("dci") != -1 && cursor.getString(cursor.getColumnIndex("dci")) != null)
            dci = cursor.getString(cursor.getColumnIndex("dci"))
        if (cursor.getColumnIndex("forme") != -1 && cursor.getString(cursor.getColumnIndex("forme")) != null)
            forme = cursor.getString(cursor.getColumnIndex("forme"))
        if (cursor.getColumnIndex("active") != -1 && cursor.getString(cursor.getColumnIndex("active")) != null)
            active = cursor.getString(cursor.getColumnIndex("active"))
        if (cursor.getColumnIndex("qtyinstock") != -1 && cursor.getString(cursor.getColumnIndex("qtyinstock")) != null)
            qtyinstock = cursor.getString(cursor.getColumnIndex("qtyinstock"))
        if (cursor.getColumnIndex("unit_price") != -1 && cursor.getString(cursor.getColumnIndex("unit_price")) != null)
            unitprice = cursor.getString(cursor.getColumnIndex("unit_price"))
        if (cursor.getColumnIndex("imagepath") != -1 && cursor.getString(cursor.getColumnIndex("imagepath")) != null)
            imagepath = cursor.getString(cursor.getColumnIndex("imagepath"))

    }


    companion object {

        /**
         * Rows waiting for the next batch insert; addProduct fills the list and clearProductsDB
         * resets it.
         */
        private var productValues : MutableList<ContentValues> = mutableListOf()

        /**
         * Nothing is written to the table here; the values reach it only when saveAllValuesDB
         * runs. cf_862 and cf_864 are required keys, because getString throws if either is absent,
         * and they pass through Utils.fixEncoding into dci and forme, while the optional keys are
         * copied only when present.
         */
        private fun addProduct(jsonObject: JSONObject){
            val productValue = ContentValues()
            productValue.put("id", jsonObject.getString("productid"))
            productValue.put("product_no", jsonObject.getString("product_no"))
            productValue.put("productname", jsonObject.getString("productname"))
            var utf8String = Utils.fixEncoding(jsonObject.getString("cf_862"))
            productValue.put("dci", utf8String)
            utf8String = Utils.fixEncoding(jsonObject.getString("cf_864"))
            productValue.put("forme", utf8String)
            if (jsonObject.has("qtyinstock")) productValue.put("qtyinstock", jsonObject.getString("qtyinstock"))
            // The JSON discontinued value is stored in the active column, and getProductsDB(true)
            // later keeps only rows where active = 1.
            if (jsonObject.has("discontinued")) productValue.put("active", jsonObject.getString("discontinued"))
            if (jsonObject.has("unit_price")) productValue.put("unit_price", jsonObject.getString("unit_price"))
            // imagepath is path + attachmentsid + "_" + name; for example path "img/",
            // attachmentsid "45" and name "a.jpg" give "img/45_a.jpg". Only path is checked, so
            // attachmentsid and name must also be present whenever path is.
            if (jsonObject.has("path"))  productValue.put("imagepath", jsonObject.getString("path") + jsonObject.getString("attachmentsid") + "_"+jsonObject.getString("name"))

            productValues.add(productValue)

        }

        /**
         * Resets the pending list together with the table, so a new save never re-inserts rows
         * left over from an earlier one.
         */
        fun clearProductsDB() {
            productValues = mutableListOf()
            MainActivity.instance.db.execSQL("DELETE FROM " + TABLENAME)
        }

        /**
         * All the inserts commit together as one transaction, and the result of each insert is not
         * checked.
         */
        private fun saveAllValuesDB(){
            val db: SQLiteDatabase = MainActivity.instance.db
            db.beginTransaction()
            for (value in productValues) {
                db.insert(TABLENAME, null, value)
            }
            db.setTransactionSuccessful()
            db.endTransaction()
        }

        /**
         * An empty array keeps the current products; otherwise the order is clear, collect every
         * object, then write the batch.
         */
        fun saveAllProductsDB(jsonArray: JSONArray) {
            if (jsonArray.length() > 0) {
                clearProductsDB()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    addProduct(jsonObject)
                }
                saveAllValuesDB()
            }
        }

        /**
         * The default returns every product; active = true keeps only rows whose active column
         * equals 1. Both queries sort by productname.
         */
        fun getProductsDB(active: Boolean = false): MutableList<Product> {
            val allProducts = mutableListOf<Product>()
            var strQuery = "SELECT * FROM " + TABLENAME + " order by productname"
            if (active) strQuery = "SELECT * FROM " + TABLENAME + " where active = 1 order by productname"
            val cursor = MainActivity.instance.db.rawQuery(strQuery, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    allProducts.add(Product(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return allProducts
        }

        fun getProductDB(productid: String): Product? {
            // removePrefix strips the TABID.PRODUCT prefix when it is present and leaves the
            // string unchanged otherwise, so the prefixed and plain forms of an id find the same
            // row.
            val iProdId = productid.removePrefix(TABID.PRODUCT.stringvalue)
            val cursor = MainActivity.instance.db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE id = ?", arrayOf(iProdId))
            if (cursor != null && cursor.moveToFirst()) {
                return Product(cursor).also { cursor.close() }
            }
            cursor.close()
            return null
        }

        /**
         * Text of two characters or fewer returns every name, sorted by upper(productname) so that
         * case is ignored. Three or more characters return the names that contain the text
         * anywhere, via LIKE with % on both sides and in no set order; for example "abc" matches
         * "xabcx". A % or _ inside the text acts as a wildcard.
         */
        fun filterProductsName(text: String): MutableList<String> {
            val allProducts = mutableListOf<String>()
            var strQuery = "SELECT * FROM " + TABLENAME + " ORDER BY upper(productname)"
            var queryArgs: Array<String>? = null
            if (text.length > 2) {
                strQuery = "SELECT * FROM " + TABLENAME + " WHERE productname like ?"
                queryArgs = arrayOf("%" + text + "%")
            }
            val cursor = MainActivity.instance.db.rawQuery(strQuery, queryArgs)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val productname = cursor.getString(cursor.getColumnIndex("productname"))
                    allProducts.add(productname)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return allProducts
        }

        /**
         * Returns the first exact name match. When nothing matches it returns an empty Product,
         * never null.
         */
        fun getProductByName(name: String): Product {
            val cursor = MainActivity.instance.db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE productname = ?", arrayOf(name))
            if (cursor != null && cursor.moveToFirst()) {
                val product = Product(cursor)
                cursor.close()
                return product
            }
            cursor?.close()
            return Product()
        }

    }

}
