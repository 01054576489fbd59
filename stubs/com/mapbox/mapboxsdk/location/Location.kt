/* Stand-in for the Mapbox maps SDK (a native map renderer that cannot load on the JVM): the members MapViewActivity calls. */
package com.mapbox.mapboxsdk.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.mapbox.mapboxsdk.maps.Style

class LocationComponentOptions private constructor() {
    class Builder {
        fun trackingGesturesManagement(enabled: Boolean) = this
        fun accuracyColor(color: Int) = this
        fun build() = LocationComponentOptions()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}

class LocationComponentActivationOptions private constructor() {
    class Builder {
        fun locationComponentOptions(options: LocationComponentOptions) = this
        fun build() = LocationComponentActivationOptions()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder()
    }
}

/**
 * The device's position comes from Android's LocationManager (GPS provider); as in the SDK, it may
 * only be read once the component is activated.
 */
class LocationComponent(private val context: Context) {
    /**
     * Settable before activation here; the SDK throws in that case.
     */
    var isLocationComponentEnabled = false
    var cameraMode = 0
    var renderMode = 0
    var isLocationComponentActivated = false
        private set

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        isLocationComponentActivated = true
    }

    val lastKnownLocation: Location?
        @SuppressLint("MissingPermission")
        get() {
            // The SDK throws its own not-initialized exception instead.
            check(isLocationComponentActivated) { "The LocationComponent has to be activated" }
            return (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
}
