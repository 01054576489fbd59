/*
 * Caches the seven views of a planification card. It also exposes the row's current position and
 * stable id as selection details, which Lookup hands to the selection library when a row is
 * touched.
 */
package com.ixrebex.sophalcrm.ui.planification

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.R

class ViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {

    val idIVProfileImage: ImageView = view.findViewById(R.id.idIVProfileImage)
    val idTVCardName: TextView = view.findViewById(R.id.idTVCardName)
    val idTVLocation: TextView = view.findViewById(R.id.idTVLocation)
    val idTVAdresse: TextView = view.findViewById(R.id.idTVAdresse)
    val idTVStructure: TextView = view.findViewById(R.id.idTVStructure)
    val idTVType: TextView = view.findViewById(R.id.idTVType)
    val idTVOwnership: TextView = view.findViewById(R.id.idTVOwnership)

    fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> {
        return object : ItemDetailsLookup.ItemDetails<Long>() {
            override fun getPosition()= adapterPosition

            override fun getSelectionKey()=itemId

            /**
             * Returning true marks the whole row as a selection hotspot. A tap anywhere on the row
             * can then change the selection directly.
             */
            override fun inSelectionHotspot(e: MotionEvent): Boolean {
            return true}
        }
    }

}
