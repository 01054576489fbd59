/*
 * The callback disables drag and allows left and right swipes, leaving onSwiped to subclasses.
 * getSwipeDirs gives the footer holder no directions. onChildDraw paints the red strip and the
 * icon before the default drawing moves the row by dX.
 */
package com.ixrebex.sophalcrm.ui.send

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.R

/**
 * A sales-order line swiped sideways is deleted by onSwiped; a red background with a delete mark
 * shows behind it while it moves. The footer is not swiped.
 */
abstract class SwipeToDeleteCallback(context: Context) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    /**
     * Both drawables are created once and given new bounds on every frame.
     */
    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.red))
    /**
     * The !! makes construction throw if the system drawable cannot be loaded.
     */
    private val deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete)!!

    /**
     * Returning 0 means no swipe direction at all.
     */
    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (viewHolder is SalesOrderAdapter.FooterViewHolder) 0 else super.getSwipeDirs(recyclerView, viewHolder)

    /**
     * With drag directions 0 this is not reached for reordering; false means nothing moved.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val row = viewHolder.itemView
        // A positive dX is a rightward swipe, so the strip grows from the left edge. For a row
        // spanning 0..1000 with dX = -200, the strip spans 800..1000.
        if (dX > 0) background.setBounds(row.left, row.top, row.left + dX.toInt(), row.bottom)
        else background.setBounds(row.right + dX.toInt(), row.top, row.right, row.bottom)
        background.draw(c)
        // This centres the icon vertically, and the same inset is used from the side. A 48-pixel
        // icon in a 100-pixel row gives a margin of 26.
        val margin = (row.height - deleteIcon.intrinsicHeight) / 2
        val left = if (dX > 0) row.left + margin else row.right - margin - deleteIcon.intrinsicWidth
        deleteIcon.setBounds(left, row.top + margin, left + deleteIcon.intrinsicWidth, row.top + margin + deleteIcon.intrinsicHeight)
        deleteIcon.draw(c)
        // The default drawing comes last, so the shifted row is drawn over the strip and the icon.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
