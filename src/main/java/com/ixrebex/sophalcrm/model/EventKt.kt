@file:JvmName("EventKt")

package com.ixrebex.sophalcrm.model

/**
 * This table name belongs to the file, so other model files can declare their own TABLENAME.
 */
private val TABLENAME = "events"
