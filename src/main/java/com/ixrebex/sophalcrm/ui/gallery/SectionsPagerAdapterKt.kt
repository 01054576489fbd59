@file:JvmName("SectionsPagerAdapterKt")

package com.ixrebex.sophalcrm.ui.gallery

/**
 * Indexed by page position: 0 month, 1 week, 2 day, 3 list.
 */
internal val TAB_TITLES = arrayOf(
    "Mois",
    "Semaine",
    "Jour",
    "Liste"
)
