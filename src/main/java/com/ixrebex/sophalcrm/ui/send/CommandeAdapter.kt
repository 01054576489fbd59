/*
 * Lists grouped sales orders, one row per group built from that group's first order, and filters
 * them by a typed query. Two lists are kept: dataSource, which the row count, items and views
 * read, and mStringFilterList, the full list captured at construction that every filter pass
 * searches. ValueFilter builds the matching list in performFiltering, and publishResults installs
 * it as dataSource and refreshes the list view. An empty or null query restores the full list.
 */
package com.ixrebex.sophalcrm.ui.send

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.GroupedSalesOrder
import com.ixrebex.sophalcrm.util.inverseIfDate
import java.text.DecimalFormat
import java.text.SimpleDateFormat

class CommandeAdapter(val context: Context, private var dataSource: MutableList<GroupedSalesOrder>) : BaseAdapter()
    , Filterable {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * This starts as the same list object as dataSource and is never reassigned, so filtering
     * always searches every group passed in at construction.
     */
    private var mStringFilterList: List<GroupedSalesOrder> = dataSource
    private var valueFilter: ValueFilter? = null

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Get view for row item
        val rowView = inflater.inflate(R.layout.list_item_commande, parent, false)
        // Only the first order of each group is displayed, and first() throws if a group has no
        // orders.
        val so = (getItem(position) as GroupedSalesOrder).salesorders.first()
        val total = rowView.findViewById<TextView>(R.id.total)
        // The total may use a comma as its decimal separator, so it is changed to a dot before
        // parsing. For example, "1234,5" parses as 1234.5 and is shown with at most two decimals.
        total.text =  DecimalFormat("##.##").format(so.hdnGrandTotal.replace(",",".").toFloat()) + " DZD"
        val compteName = rowView.findViewById<TextView>(R.id.accountid)
        compteName.text = so.compteName()
        val soOrderId = rowView.findViewById<TextView>(R.id.so_order_id)
        soOrderId.text = so.salesorderno
        val grossiste = rowView.findViewById<TextView>(R.id.grossisteid)
        grossiste.text = so.grossiste
        val datecmd = rowView.findViewById<TextView>(R.id.datecmd)
        val originalFormat = SimpleDateFormat("yyyy-MM-dd")
        // Parsing and then formatting with the same pattern keeps only the year-month-day part. A
        // string that does not start with that pattern makes parse throw.
        datecmd.text = originalFormat.format(originalFormat.parse(so.datebc))

        return rowView
    }

    val data: MutableList<GroupedSalesOrder>
        get() = dataSource

    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        // The filter is created on first request and then reused.
        return valueFilter!!
    }

    inner class ValueFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val results = Filter.FilterResults()
            if (constraint != null && constraint.isNotEmpty()) {
                val filterList = ArrayList<GroupedSalesOrder>()
                for (i in mStringFilterList.indices) {
                    // A group matches when its first order's account name, wholesaler or order
                    // date contains the query after inverseIfDate and upper-casing. The else-if
                    // chain adds each group at most once.
                    if (mStringFilterList[i].salesorders.first().compteName()
                            .contains(constraint.toString().inverseIfDate().toUpperCase())
                    ) {
                        filterList.add(mStringFilterList[i])
                    } else if (mStringFilterList[i].salesorders.first().grossiste
                            .contains(constraint.toString().inverseIfDate().toUpperCase())
                    ) {
                        filterList.add(mStringFilterList[i])
                    } else if (mStringFilterList[i].salesorders.first().datebc
                            .contains(constraint.toString().inverseIfDate().toUpperCase())
                    ) {
                        filterList.add(mStringFilterList[i])
                    }
                }
                results.count = filterList.size
                results.values = filterList
            } else {
                results.count = mStringFilterList.size
                results.values = mStringFilterList
            }
            return results

        }


        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
            // After an empty query, this makes dataSource the full list object again.
            dataSource = results?.values as MutableList<GroupedSalesOrder>
            notifyDataSetChanged()
        }

    }
}
