/* Stand-in for the Mapbox maps SDK (a native map renderer that cannot load on the JVM): the members MapViewActivity calls. */
package com.mapbox.mapboxsdk

import android.content.Context

class Mapbox private constructor(val accessToken: String) {
    companion object {
        private var instance: Mapbox? = null

        @JvmStatic
        fun getInstance(context: Context, accessToken: String): Mapbox {
            if (instance == null) instance = Mapbox(accessToken)
            return instance!!
        }
    }
}
