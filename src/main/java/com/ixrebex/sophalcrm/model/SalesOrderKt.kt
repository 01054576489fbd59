package com.ixrebex.sophalcrm.model

/**
 * Private to this file, so it does not clash with the TABLENAME declared in the other model files.
 */
private val TABLENAME = "salesorders"
