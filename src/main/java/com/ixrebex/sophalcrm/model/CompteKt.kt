@file:JvmName("CompteKt")

package com.ixrebex.sophalcrm.model

/**
 * The paging size is kept as a string so it can go straight into a request or query text.
 */
private val PAGING = "4000"
private val TABLENAME = "comptes"
