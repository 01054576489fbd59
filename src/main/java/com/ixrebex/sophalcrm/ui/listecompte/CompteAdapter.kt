/*
 * Feeds a RecyclerView with account cards and narrows them by a search text. The adapter shows
 * whatever list items points to, while mStringFilterList keeps the full list it was built with.
 * ValueFilter builds a matching subset from that full list in the background, and publishResults
 * points items at the result and redraws. Cards are inflated in onCreateViewHolder and filled in
 * onBindViewHolder, which also hands the current list to ViewHolder.bind for click handling.
 */
package com.ixrebex.sophalcrm.ui.listecompte

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Compte

class CompteAdapter(var items: MutableList<Compte>, val context: Context) : RecyclerView.Adapter<ViewHolder>(),
    Filterable {
    private var valueFilter: ValueFilter? = null
    /**
     * Holds the unfiltered list that every search starts from; filtering only reassigns items, so
     * this reference keeps pointing at the original list.
     */
    private var mStringFilterList: MutableList<Compte>

    init {
        this.mStringFilterList = items
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.list_item_account_enhanced, parent, false)

        val view = ViewHolder(v)
        view.profileImage.setImageResource(R.drawable.ic_baseline_person_pin_24)
        return view
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = items[position]
        holder.title.text = currentItem.accountname
        holder.wilaya.text = context.getString(R.string.detail_account_placeholder, currentItem.account_type, currentItem.wilaya)
        // Passes the list shown right now, so a tap resolves its position against the filtered
        // list rather than the full one.
        holder.bind(items)
    }
    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }

    inner class ValueFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            // Matches case-insensitively by substring on the name, then the type, then the wilaya,
            // and the else-if chain adds an account at most once. For example, "ora" becomes "ORA"
            // and keeps an account named "Oran Pharma". A null or empty text returns the full list
            // object itself.
            if (constraint != null && constraint.isNotEmpty()) {
                val filterList = ArrayList<Compte>()
                for (i in 0 until mStringFilterList.size) {
                    if (((mStringFilterList[i].accountname.toUpperCase()).contains(
                            constraint.toString().toUpperCase()
                        ))){
                        filterList.add(mStringFilterList[i])
                    } else if ((mStringFilterList[i].account_type.toUpperCase()).contains(constraint.toString().toUpperCase())) {
                        filterList.add(mStringFilterList[i])
                    } else if ((mStringFilterList[i].wilaya.toUpperCase()).contains(constraint.toString().toUpperCase())) {
                        filterList.add(mStringFilterList[i])
                    }
                }
                filterResults.count = filterList.size
                filterResults.values = filterList
            } else {
                filterResults.count = mStringFilterList.size
                filterResults.values = mStringFilterList
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
            items = results?.values as MutableList<Compte>
            notifyDataSetChanged()
        }
    }
}
