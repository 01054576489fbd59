package com.ixrebex.sophalcrm.util

import android.app.Application
import android.content.Context

/**
 * Resolved once and cached; throws if preferences is still null at first access.
 */
val prefs:Prefs by lazy {
    App.instance.preferences!!
}

class App: Application() {
    var preferences:Prefs?=null
    var context:Context?=null
    companion object{
        val instance:App by lazy {
            App()
        }
    }
    /**
     * Call this before the top-level prefs is first read, because that lazy value unwraps
     * preferences with !!.
     */
    fun setAppContext(applicationContext:Context)
    {
        this.preferences = Prefs(applicationContext)
        this.context = applicationContext
    }
}
