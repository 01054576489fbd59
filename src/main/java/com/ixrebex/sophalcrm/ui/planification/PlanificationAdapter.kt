/*
 * Binds a list of Compte accounts to card rows and filters that list by text. Rows are keyed by
 * account id, so a SelectionTracker can mark chosen cards. setTracker must be called before the
 * first bind, because onBindViewHolder reads the tracker without a null check. Filtering always
 * searches the list given at construction and replaces items with the matches, so clearing the
 * text brings back every row.
 */
package com.ixrebex.sophalcrm.ui.planification

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Compte

class PlanificationAdapter(
    var items: MutableList<Compte>,
   val context: Context,
    val fab: ExtendedFloatingActionButton

):
    RecyclerView.Adapter<ViewHolder>(), Filterable {
    /**
     * Created on the first getFilter call and reused after that.
     */
    private var valueFilter: ValueFilter? = null
    /**
     * Starts as the same list object as items. publishResults reassigns items but never this
     * field, so every search runs over the original rows rather than over the previous matches.
     */
    private var mStringFilterList: MutableList<Compte> = items
    private var tracker: SelectionTracker<Long>? = null
    init {
        // Stable ids let a row keep its selection key when filtering moves it to another position.
        setHasStableIds(true)
    }
    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // The account id serves as both the stable id and the selection key. Two rows with the
        // same id would share one key.
        return items[position].accountid.toLong()
    }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val inflater = LayoutInflater.from(context)
      val view : View = inflater.inflate(R.layout.list_item_cardview_planificaion, parent, false)

      val holder= ViewHolder(view)
      // Set once when the holder is created, since every row shows the same icon.
      holder.idIVProfileImage.setImageResource(R.drawable.ic_baseline_person_pin_24)

      return holder
  }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cardData = items[position]
            holder.idTVCardName.text = cardData.accountname
            // The location text is built from wilaya, commune and brick through the placeholders
            // in the string resource.
            holder.idTVLocation.text = context.getString(R.string.location_placeholder,cardData.wilaya,cardData.commune,cardData.brick)
            holder.idTVAdresse.text = cardData.adresse
            holder.idTVStructure.text = cardData.structure
            holder.idTVType.text = cardData.account_type
            holder.idTVOwnership.text = cardData.ownership

            // Relies on the layout placing the name TextView two levels inside the CardView; a
            // different nesting breaks this cast.
            val cardView = holder.idTVCardName.parent.parent as CardView
            // Throws if setTracker was not called. The key matches getItemId, so the selection
            // follows the account rather than the position.
            if (tracker!!.isSelected(cardData.accountid.toLong())) {
                holder.idIVProfileImage.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                holder.idTVCardName.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.idTVLocation.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.idTVAdresse.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.idTVStructure.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.idTVType.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.idTVOwnership.setTextColor(ContextCompat.getColor(context, R.color.white))

                cardView.background = ColorDrawable(ContextCompat.getColor(context, R.color.colorAccent))
            } else {
                // Holders are recycled, so the unselected branch resets the text colours and the
                // card background that a selected row may have left behind.
                holder.idTVCardName.setTextColor(ContextCompat.getColor(context, R.color.black))
                holder.idTVLocation.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                holder.idTVAdresse.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                holder.idTVStructure.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                holder.idTVType.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                holder.idTVOwnership.setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                cardView.background = ColorDrawable(Color.WHITE)
            }

    }

    fun setTracker(tracker: SelectionTracker<Long>?) {
        this.tracker = tracker
    }

    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter!!
    }

    inner class ValueFilter : Filter() {
        //Invoked in a worker thread to filter the data according to the constraint.
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val results: FilterResults = FilterResults()
            // A null or empty constraint returns the full list.
            if (constraint != null && constraint.isNotEmpty()) {
                val filterList: ArrayList<Compte> = arrayListOf()
                for (i in mStringFilterList.indices) {
                    // The match is case-insensitive on name, account type or wilaya. For example,
                    // "alg" becomes "ALG", which is contained in "ALGER" from a wilaya of "Alger".
                    if ((mStringFilterList[i].accountname.toUpperCase().contains(constraint.toString().toUpperCase())) || (mStringFilterList[i].account_type.toUpperCase().contains(constraint.toString().toUpperCase())) || (mStringFilterList[i].wilaya.toUpperCase().contains(constraint.toString().toUpperCase()))) {
                        filterList.add(mStringFilterList[i])
                    }
                }
                results.count = filterList.size
                results.values = filterList
            } else {
                results.count = mStringFilterList.size
                // This returns the original list object itself, not a copy.
                results.values = mStringFilterList
            }
            return results
        }
        //Invoked in the UI thread to publish the filtering results in the user interface.
        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
            // The cast assumes the FilterResults built by performFiltering. notifyDataSetChanged
            // rebinds every row, and with stable ids the selection stays tied to accounts.
            items = results?.values as MutableList<Compte>
            notifyDataSetChanged()
        }

    }


}
