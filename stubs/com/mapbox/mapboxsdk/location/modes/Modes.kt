/* Stand-in for the Mapbox maps SDK (a native map renderer that cannot load on the JVM): the members MapViewActivity calls. */
package com.mapbox.mapboxsdk.location.modes

object CameraMode {
    const val TRACKING = 24
}

object RenderMode {
    const val COMPASS = 4
}
