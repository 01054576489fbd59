/*
 * Holds the views of one visit row in a RecyclerView and makes a tap on that row open
 * EventActivity for its event.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.EventActivity
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.EventSimple

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val name: TextView = view.findViewById(R.id.visitName)
    val status: TextView = view.findViewById(R.id.visitStatus)
    val visiteBG: ImageView = view.findViewById(R.id.visiteTypeBG)
    val time: TextView = view.findViewById(R.id.visitTime)

    fun bind(item: EventSimple) {
        itemView.setOnClickListener {
            val intent = Intent(MainActivity.instance, EventActivity::class.java)
            // The full event is looked up by item.id when the row is tapped, not at bind. If the
            // lookup gives null, EventActivity still starts, without the "event" extra.
            val event = Event.getEvent(item.id)
            if (event != null) {
                intent.putExtra("event", event)
            }
            MainActivity.instance.startActivity(intent)
        }
    }

}
