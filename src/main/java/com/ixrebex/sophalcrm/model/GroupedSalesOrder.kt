/*
 * Bundles several SalesOrder rows that make up one order so they are stored and sent together.
 * Both save and update copy the header fields of the first order onto every order in the list,
 * persist each order locally, and then pass the whole group to WebService. In update, the web call
 * is chosen from the local inserted flag. The list must not be empty, since both methods start
 * from first(), which throws on an empty list.
 */
package com.ixrebex.sophalcrm.model

import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.webapi.WebService
import java.io.Serializable

class GroupedSalesOrder : Serializable {
    var id: String = ""
    var salesorders: MutableList<SalesOrder> = ArrayList()

    fun save() {
        var first = salesorders.first()
        // The new shared id is the number returned by lastID() on the first order, plus one, so
        // "41" becomes "42"; a value that is not numeric makes toInt() throw.
        var newId: String = (first.lastID().toInt() + 1).toString()
        first.id = newId
        // Every order, including the first, takes the new id and the first order's header, so the
        // group reads as one order.
        salesorders.forEach { so ->
            so.id = newId
            so.subject = first.subject
            so.datebc = first.datebc
            so.grossiste = first.grossiste
            so.billcity = first.billcity
            so.billcode = first.billcode
            so.billcountry = first.billcountry
            so.billpobox = first.billpobox
            so.billstate = first.billstate
            so.billstreet = first.billstreet
            so.bonachat1 = first.bonachat1
            so.bonachat2 = first.bonachat2
            so.avoir = first.avoir
            so.typeBonAchat1 = first.typeBonAchat1
            so.typeBonAchat2 = first.typeBonAchat2
            so.sostatus = first.sostatus
            so.accountid = first.accountid
            so.contactid = first.contactid
            so.description = first.description
            // Commas in the totals are turned into dots before saving, so "12,50" becomes "12.50".
            so.pretaxtotal = first.pretaxtotal.replace(',','.')
            so.hdnSubTotal = first.hdnSubTotal.replace(',','.')
            so.hdnGrandTotal = first.hdnGrandTotal.replace(',','.')
            so.db_save()
        }
        // The group is sent only after every order has been saved locally.
        WebService.instance.saveSalesOrders(this)
    }

    fun update() {
        var first = salesorders.first()
        salesorders.forEach { so ->
            so.id = first.id
            so.subject = first.subject
            so.datebc = first.datebc
            so.grossiste = first.grossiste
            so.billcity = first.billcity
            so.billcode = first.billcode
            so.billcountry = first.billcountry
            so.billpobox = first.billpobox
            so.billstate = first.billstate
            so.billstreet = first.billstreet
            so.bonachat1 = first.bonachat1
            so.bonachat2 = first.bonachat2
            so.avoir = first.avoir
            so.typeBonAchat1 = first.typeBonAchat1
            so.typeBonAchat2 = first.typeBonAchat2
            so.sostatus = first.sostatus
            so.accountid = first.accountid
            so.contactid = first.contactid
            so.description = first.description
            so.pretaxtotal = first.pretaxtotal.replace(',','.')
            so.hdnSubTotal = first.hdnSubTotal.replace(',','.')
            so.hdnGrandTotal = first.hdnGrandTotal.replace(',','.')
            so.db_update()
        }

        // A group whose id is not flagged as inserted in the local table is sent with
        // saveSalesOrders instead of updateSalesOrders.
        if (isInserted(first.id))
            WebService.instance.updateSalesOrders(this)
        else
            WebService.instance.saveSalesOrders(this)
    }

    /**
     * Returns true only when a row with this id exists and its inserted column reads "1"; a
     * missing row leaves value empty and gives false.
     */
    private fun isInserted(salesorderId: String): Boolean {
        var value = ""
        var query = "SELECT inserted FROM salesorders WHERE id = ?"
        MainActivity.instance.db.rawQuery(query, arrayOf(salesorderId)).apply {
            if (moveToFirst()) {
                value = this.getString(0)
            }
            close()
        }
        return value == "1"
    }

    /**
     * Passes the success notice on to each order in the group.
     */
    fun synch_success() {
        salesorders.forEach { it.synch_success() }
    }
}
