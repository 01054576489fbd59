/*
 * Maps a touch to the selection details of the row beneath it, taken from that row's ViewHolder; a
 * touch that lands outside every row returns null.
 */
package com.ixrebex.sophalcrm.ui.planification

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class Lookup (private val rv: RecyclerView):
    ItemDetailsLookup<Long>() {
    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        val view: View? = rv.findChildViewUnder(event.x, event.y)
        return if (view != null) {
            (rv.getChildViewHolder(view) as ViewHolder).getItemDetails()
        } else null
    }
}
