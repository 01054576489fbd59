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
     * The key is looked for among all the adapter's rows, so a row scrolled off screen is found
     * too; only a key no row shows yields NO_POSITION.
     */
    fun getPosition(key: Long): Int {
        val adapter = rv.adapter ?: return RecyclerView.NO_POSITION
        return (0 until adapter.itemCount).firstOrNull { adapter.getItemId(it) == key } ?: RecyclerView.NO_POSITION
    }
}
