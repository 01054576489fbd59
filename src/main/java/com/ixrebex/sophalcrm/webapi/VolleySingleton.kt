/*
 * Application class that stores itself in a static instance when it starts, and lazily creates one
 * Volley request queue on the application context. That queue serves the whole app. Requests go
 * through addToRequestQueue, which tags them before queueing. The instance exists only once
 * onCreate has run, so callers must not use it before then.
 */
package com.ixrebex.sophalcrm.webapi

import androidx.multidex.MultiDexApplication
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleySingleton
    : MultiDexApplication() {
    var wasInBackGround = false
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        when (level) {
            TRIM_MEMORY_UI_HIDDEN ->             // The app's UI is no longer visible.
                wasInBackGround = true
        }
    }

    var requestQueue: RequestQueue? = null
        private set
        get() {
            if (field == null) {
                field = Volley.newRequestQueue(applicationContext)
            }
            return field
        }

    fun <T> addToRequestQueue(request: Request<T>) {
        request.tag = TAG
        requestQueue?.add(request)
    }

    companion object {
        private val TAG = VolleySingleton::class.java.simpleName

        @get:Synchronized
        var instance: VolleySingleton? = null
            private set
    }
}
