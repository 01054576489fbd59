package com.ixrebex.sophalcrm.ui.planification

import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.widget.RecyclerView

class MyItemKeyProvider(private val rv: RecyclerView) :
    ItemKeyProvider<Any?>(SCOPE_MAPPED) {
    /**
     * Keys are the adapter's stable ids, so a key stays with its account when filtering changes
     * positions.
     */
    override fun getKey(position: Int): Long {
        return rv.adapter?.getItemId(position)?: throw IllegalStateException("RecyclerView adapter is not set!")
    }

    override fun getPosition(o: Any): Int {
        return getPosition((o as Number).toLong())
    }

    /**
     * Only attached holders are found, so a key whose row is scrolled off screen yields
     * NO_POSITION.
     */
    fun getPosition(key: Long): Int {
        val viewHolder = rv.findViewHolderForItemId(key)
        return viewHolder?.layoutPosition ?: RecyclerView.NO_POSITION
    }
}
