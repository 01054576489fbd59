/*
 * Shows calendar events as list rows and narrows them by status checkboxes and free text. The full
 * list stays in mStringFilterList, while items holds what the RecyclerView currently shows. The
 * ValueFilter always filters from the full list, and its publishResults swaps items and redraws.
 * The three checked flags are read at filtering time, so callers set them before calling filter();
 * by default only Planned events pass.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.EventSimple
import com.ixrebex.sophalcrm.model.EventStatus
import com.ixrebex.sophalcrm.util.inverseIfDate

class VisiteListAdapter(var items: MutableList<EventSimple>, val context: Context) : RecyclerView.Adapter<ViewHolder>(), Filterable {

    /**
     * Starts as the same list object as items and is never reassigned here, so every filter pass
     * searches the complete set rather than the last result.
     */
    private var mStringFilterList: MutableList<EventSimple> = items
    private var valueFilter: ValueFilter? = null
    /**
     * These flags are read only during performFiltering, so changing one takes effect on the next
     * filter() call, not on the rows already shown.
     */
    var plannedChecked = true
    var heldChecked = false
    var notHeldChecked = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(this.context).inflate(R.layout.list_item_visite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.comptename
        with(holder.time) {
            // Times longer than five characters lose their last three, so "09:30:00" becomes
            // "09:30"; a value of five or fewer characters, such as "09:30", is shown as is.
            val starttime = if(item.starttime.length>5) item.starttime.dropLast(3) else item.starttime
            val endtime = if(item.endtime.length>5) item.endtime.dropLast(3) else item.endtime
            val placeHolder = this@VisiteListAdapter.context.getString(R.string.event_placeholder, starttime, endtime)
            text = placeHolder
        }
        holder.status.text = context.getString(R.string.event_date_and_status_placeholder, EventStatus.translateEventStatus(item.status), item.startdate)
        // The background color follows the exact status strings the filter also uses, and the
        // match is case-sensitive.
        when(item.status){
            "Not Held" -> {
                holder.visiteBG.setBackgroundColor(ContextCompat.getColor(context, R.color.mic_disabled_color))
            }
            "Planned" -> {
                holder.visiteBG.setBackgroundColor(ContextCompat.getColor(context, R.color.orange))
            }
            "Held" -> {
                holder.visiteBG.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
            }
        }

        holder.bind(item)
    }

    override fun getItemCount(): Int = items.size

    override fun getFilter(): Filter {
        // Created once and reused, so repeated filter calls share one Filter instance.
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }

    inner class ValueFilter: Filter(){
        /**
         * Runs on Filter's worker thread and only builds a new list, leaving items untouched until
         * publishResults runs on the UI thread. An event is kept only if its status is Planned,
         * Held or Not Held with the matching flag set. When text applies, its comptename must also
         * contain the upper-cased query, or its startdate must contain the upper-cased
         * inverseIfDate of the query.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            if(constraint != null) {
                val filterList = mutableListOf<EventSimple>()
                // A constraint containing "-1" carries the search text after the "-1" prefix;
                // without any text only the status checkboxes apply.
                if (constraint.contains("-1")) {
                    // For example, "-1ab" gives the query "AB", so a Planned event named "AB
                    // TRADING" passes when plannedChecked is true; "-1" alone falls to the
                    // status-only loop.
                    if(constraint.removePrefix("-1").isNotEmpty()){
                        for (i in mStringFilterList.indices) {
                            if (mStringFilterList[i].status == "Planned" && plannedChecked) {
                                if (mStringFilterList[i].comptename.contains(constraint.removePrefix("-1").toString().toUpperCase()) || mStringFilterList[i].startdate.contains(inverseIfDate(constraint.removePrefix("-1").toString()).toUpperCase())) {
                                    filterList.add(mStringFilterList[i])
                                }
                            }
                            if (mStringFilterList[i].status == "Held" && heldChecked) {
                                if (mStringFilterList[i].comptename.contains(constraint.removePrefix("-1").toString().toUpperCase()) || mStringFilterList[i].startdate.contains(inverseIfDate(constraint.removePrefix("-1").toString()).toUpperCase())) {
                                    filterList.add(mStringFilterList[i])
                                }
                            }
                            if (mStringFilterList[i].status == "Not Held" && notHeldChecked) {
                                if (mStringFilterList[i].comptename.contains(constraint.removePrefix("-1").toString().toUpperCase()) || mStringFilterList[i].startdate.contains(inverseIfDate(constraint.removePrefix("-1").toString()).toUpperCase())) {
                                    filterList.add(mStringFilterList[i])
                                }
                            }
                        }
                    } else {
                        for (i in mStringFilterList.indices) {
                            if (mStringFilterList[i].status == "Planned" && plannedChecked) {
                                filterList.add(mStringFilterList[i])

                            }

                            if (mStringFilterList[i].status == "Held" && heldChecked) {
                                filterList.add(mStringFilterList[i])
                            }

                            if (mStringFilterList[i].status == "Not Held" && notHeldChecked) {
                                filterList.add(mStringFilterList[i])
                            }
                        }
                    }
                } else {
                    // Without the marker, the whole constraint is the query. An empty constraint
                    // matches every name, since any string contains "", so it behaves like the
                    // status-only pass.
                    for (i in mStringFilterList.indices) {
                        if (mStringFilterList[i].status == "Planned" && plannedChecked) {
                            if (mStringFilterList[i].comptename.contains(constraint.toString().toUpperCase()) || mStringFilterList[i].startdate.contains(inverseIfDate(constraint.toString()).toUpperCase())) {
                                filterList.add(mStringFilterList[i])
                            }
                        }
                        if (mStringFilterList[i].status == "Held" && heldChecked) {
                            if (mStringFilterList[i].comptename.contains(constraint.toString().toUpperCase()) || mStringFilterList[i].startdate.contains(inverseIfDate(constraint.toString()).toUpperCase())) {
                                filterList.add(mStringFilterList[i])
                            }
                        }
                        if (mStringFilterList[i].status == "Not Held" && notHeldChecked) {
                            if (mStringFilterList[i].comptename.contains(constraint.toString().toUpperCase()) || mStringFilterList[i].startdate.contains(inverseIfDate(constraint.toString()).toUpperCase())) {
                                filterList.add(mStringFilterList[i])
                            }
                        }
                    }
                }
                results.count = filterList.size
                results.values = filterList
            } else {
                // A null constraint skips all checks, status flags included, and shows the full
                // list again.
                results.count = mStringFilterList.size
                results.values = mStringFilterList
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Replaces the adapter's list reference rather than copying into it, so after a
            // null-constraint pass items points at the full list object again.
            items = results?.values as MutableList<EventSimple>
            notifyDataSetChanged()
        }
    }
}
