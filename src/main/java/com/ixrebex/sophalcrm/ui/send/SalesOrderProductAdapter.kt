/*
 * Shows a checkable list of products whose checked count controls the visibility of a button, and
 * supports filtering by name. getView binds each row from dataSource. A row click updates that
 * item, the list of selected names, the counter and the item with the same name in the full list.
 * The dialog checkbox checks or clears every row currently shown. ValueFilter builds copies of
 * matching items from the full list and publishes them as the new dataSource.
 */
package com.ixrebex.sophalcrm.ui.send

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.SimpleProduct

class SalesOrderProductAdapter(val context: Context, private var dataSource : MutableList<SimpleProduct>, val dialogCheck : CheckBox, val fab: Button): BaseAdapter(), Filterable {


    /**
     * Number of checked rows: above zero the button fades in and is shown, at zero it fades out
     * and is hidden.
     */
    private var nbrCheckedProducts : Int = 0
    private var valueFilter: ValueFilter? = null
    /**
     * Starts as the same list object as dataSource; once a filter publishes results, dataSource is
     * replaced and this keeps the full list.
     */
    private var mStringFilterList = dataSource
    private var selectedProduct : MutableList<String> = mutableListOf()

    override fun getCount(): Int {
        return dataSource.size
    }

    // Returns the names of the selected products, whatever the position
    override fun getItem(position: Int): Any {
        return selectedProduct
    }


    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Get view for row item
        val rowView = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.simple_product_list_item, parent, false)

        // Reuses the ViewHolder stored in a recycled row's tag and creates one only when the tag
        // holds none.
        var holder = rowView.tag
        if (holder !is ViewHolder) {
            holder = ViewHolder(rowView)
        }
        rowView.tag = holder

        // Set again on every getView call, replacing the earlier listener, so it acts on whatever
        // dataSource is shown at click time.
        dialogCheck.setOnClickListener {

            if (dialogCheck.isChecked) {
                // Cleared first so checking all again does not add names twice.
                selectedProduct.clear()
                nbrCheckedProducts = dataSource.size
                dataSource.forEach {
                    it.checked = true
                    selectedProduct.add(it.productName)
                }

            }

            else {
                nbrCheckedProducts = 0
                dataSource.forEach {
                    it.checked = false
                    // Only the names of the shown rows are removed, so names selected under
                    // another filter stay in the list.
                    selectedProduct.remove(it.productName)

                }

            }
            if (nbrCheckedProducts != 0) {
                fab.animate().alpha(1f).setDuration(500)
                fab.visibility = View.VISIBLE

            }
            else {
                fab.animate().alpha(0f).setDuration(500)
                fab.visibility = View.GONE

            }


            notifyDataSetChanged()

        }

        holder.productName?.text = dataSource[position].productName
        holder.cb?.isChecked = dataSource[position].checked

        // Captures this position, so the listener is rebound on each getView call to match the
        // recycled row.
        holder.cb?.setOnClickListener {
             dataSource[position].checked = holder.cb!!.isChecked
            if (holder.cb!!.isChecked)
                selectedProduct.add(dataSource[position].productName)
            else
                selectedProduct.remove(dataSource[position].productName)

            if (holder.cb!!.isChecked)
                nbrCheckedProducts++
            else
                nbrCheckedProducts--
            // Mirror the checked state on the matching item of the unfiltered list
            var index1 = 0
            // Matches by product name; with duplicate names the last match is used.
            for ((index,v) in mStringFilterList.withIndex()) {
                if (v.productName == dataSource[position].productName)
                    index1 = index
            }

            mStringFilterList[index1].checked = holder.cb!!.isChecked
            if (nbrCheckedProducts != 0) {
                fab.animate().alpha(1f).setDuration(500)
                fab.visibility = View.VISIBLE

            }
            else {
                fab.animate().alpha(0f).setDuration(500)
                fab.visibility = View.GONE

            }
        }
        return rowView
    }

    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }

    class ViewHolder(view: View) {
        val productName: TextView? = view.findViewById(R.id.so_product_tv)
        val cb: CheckBox? = view.findViewById<CheckBox>(R.id.so_checkbox)
    }

    inner class ValueFilter : Filter() {

        //Invoked in a worker thread to filter the data according to the constraint.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            if (constraint != null && constraint.isNotEmpty()) {
                val filterList = mutableListOf<SimpleProduct>()
                // Case-insensitive substring match: constraint "ab" keeps "Tabac" because "TABAC"
                // contains "AB".
                mStringFilterList.indices.filter {

                    mStringFilterList[it].productName.toUpperCase().contains(constraint.toString().toUpperCase())

                }.forEach {

                    // New objects, so checks on filtered rows reach the full list only through the
                    // mirroring done in the row click listener.
                    val sp = SimpleProduct()
                    sp.productName = mStringFilterList[it].productName
                    sp.checked = mStringFilterList[it].checked
                    filterList.add(sp)
                }

                results.count = filterList.size
                results.values = filterList
            } else {
                // An empty or null constraint publishes the full list object itself, not a copy.
                results.count = mStringFilterList.size
                results.values = mStringFilterList
            }
            return results

        }


        //Invoked in the UI thread to publish the filtering results in the user interface.
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            dataSource = results!!.values as MutableList<SimpleProduct>
            notifyDataSetChanged()
        }

    }


}
