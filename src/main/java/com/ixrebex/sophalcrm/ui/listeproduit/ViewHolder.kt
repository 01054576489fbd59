/*
 * Holds the views of one product row and reports taps on that row. The adapter calls
 * setCurrentProduct on every bind, and the listener set in init passes adapterPosition and that
 * product to onItemClicked.
 */
package com.ixrebex.sophalcrm.ui.listeproduit

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Product

class ViewHolder(
    view: View,
    val onItemClicked: (Int, Product) -> Unit
) : RecyclerView.ViewHolder(view), View.OnClickListener {
    val nomproduit: TextView = view.findViewById(R.id.nomproduit)
    val imageproduit: ImageView = view.findViewById(R.id.imageproduit)
    val dci: TextView = view.findViewById(R.id.dci)
    val formeprod: TextView = view.findViewById(R.id.formeprod)

    /**
     * onClick reads this, so it must be set by setCurrentProduct before the first tap.
     */
    lateinit var item: Product

    init {
        itemView.setOnClickListener(this)
    }

    fun setCurrentProduct(product: Product) {
        item = product
    }

    override fun onClick(v: View?) {
        // adapterPosition is read when the tap happens and can be RecyclerView.NO_POSITION while
        // the data is being updated.
        onItemClicked(adapterPosition, item)
    }
}
