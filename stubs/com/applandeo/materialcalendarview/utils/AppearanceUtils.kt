/* Stand-in: applandeo 1.9.2 has (library-internal) top-level functions where the app calls an AppearanceUtils object; this hands on to them. */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.applandeo.materialcalendarview.utils

import android.view.View
import com.applandeo.materialcalendarview.utils.setAbbreviationsLabels as setLabels

object AppearanceUtils {
    fun setAbbreviationsLabels(view: View, color: Int, firstDayOfWeek: Int) = view.setLabels(color, firstDayOfWeek)
}
