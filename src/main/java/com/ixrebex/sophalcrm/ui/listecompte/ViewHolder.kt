/*
 * Holds the title, subtitle and image views of one account card and, through bind, opens the
 * details screen for the tapped account.
 */
package com.ixrebex.sophalcrm.ui.listecompte

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.CompteDetailsActivity
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Compte

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.idAccountCardName)
    val wilaya: TextView = view.findViewById(R.id.idAccountCardWilaya)
    val profileImage: ImageView = view.findViewById(R.id.accountImage)

    fun bind(items: List<Compte>) {
        // The position is read when the tap happens, so the account comes from the list passed at
        // the latest bind, whether filtered or not.
        itemView.setOnClickListener { _ ->
            val currentItem = items[adapterPosition]
            val intent = Intent(MainActivity.getInstance(), CompteDetailsActivity::class.java)
            // The details screen must read the same "compte" key.
            intent.putExtra("compte", currentItem)
            MainActivity.getInstance().startActivity(intent)
        }
    }
}
