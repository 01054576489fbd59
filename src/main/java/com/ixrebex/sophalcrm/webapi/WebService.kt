package com.ixrebex.sophalcrm.webapi

/**
 * Keys and status values read from the webservice JSON replies.
 */
private const val SUCCESS = "success"
private const val ERROR = "error"
private const val SESSIONNAME = "sessionName"
private const val TOKEN = "token"
private const val RESULT = "result"
