/*
 * Binds Product rows for the RecyclerView and filters them by text. items is the list that is
 * displayed. mStringFilterList keeps the list given at construction, so each search runs over the
 * full set and not over the last result. getFilter creates one ValueFilter when first asked for
 * it. That filter's results replace items, and notifyDataSetChanged then rebinds every row.
 */
package com.ixrebex.sophalcrm.ui.listeproduit

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Product
import com.ixrebex.sophalcrm.webapi.EndPoints
import com.squareup.picasso.Picasso
import java.util.Locale

class ProduitAdapter(
    public var items:List<Product>,
    val context: Context,
    private val onItemClicked: (Int, Product) -> Unit) : RecyclerView.Adapter<ViewHolder>(), Filterable {

    /**
     * The count follows items, the filtered list, not the full one.
     */
    override fun getItemCount() = items.size

    /**
     * This is captured once at construction, so later reassignments of items do not change the set
     * that is searched.
     */
    private var mStringFilterList: List<Product> = items
    private var valueFilter: ValueFilter? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val adapterLayout = LayoutInflater.from(context)
            .inflate(R.layout.list_item_produit, parent, false)
        return ViewHolder(adapterLayout, onItemClicked)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The image URL is EndPoints.URL_MAIN, a slash, then imagepath; the product drawable shows
        // while the image loads.
        Picasso.get().load(EndPoints.URL_MAIN + "/" + item.imagepath)
            .placeholder(R.drawable.product).into(holder.imageproduit);
        holder.nomproduit.text = item.productname
        holder.dci.text = item.dci
        holder.formeprod.text = item.forme

        // Recycled holders would otherwise keep reporting the product from an earlier bind.
        holder.setCurrentProduct(item)
    }

    override fun getFilter(): Filter {
        // The filter is created on the first call and the same instance is returned on every later
        // call.
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }

    inner class ValueFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty constraint returns the whole of mStringFilterList.
            if (constraint != null && constraint.isNotEmpty()) {
                val filterList: ArrayList<Product> = ArrayList<Product>()
                for (i in mStringFilterList.indices) {
                    // Both sides are uppercased, so "para" matches a productname "Paracetamol".
                    // Name, then forme, then dci are checked, and the else-if chain adds a product
                    // at most once even when several fields match.
                    if (mStringFilterList[i].productname.uppercase(Locale.getDefault()).contains(constraint.toString().uppercase(Locale.getDefault()))) {
                        filterList.add(mStringFilterList[i])
                    } else if (mStringFilterList[i].forme.uppercase(Locale.getDefault()).contains(constraint.toString().uppercase(Locale.getDefault()))) {
                        filterList.add(mStringFilterList[i])
                    } else if (mStringFilterList[i].dci.uppercase(Locale.getDefault()).contains(constraint.toString().uppercase(Locale.getDefault()))) {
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

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // The result list replaces items, and notifyDataSetChanged redraws every row.
            items = results!!.values as MutableList<Product>
            notifyDataSetChanged()
        }

    }
}
