@file:JvmName("PackKt")

package com.ixrebex.sophalcrm.model

/**
 * Table name shared by every Pack query.
 */
internal val TABLENAME: String = "packs"
