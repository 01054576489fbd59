/* Stand-in for the Mapbox maps SDK (a native map renderer that cannot load on the JVM): the members MapViewActivity calls. */
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.location.LocationComponent

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}

/** A plain frame in place of the map; the map is ready as soon as it is asked for. */
class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val map = MapboxMap(context)

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onSaveInstanceState(outState: Bundle) {}
    fun onLowMemory() {}
    fun onDestroy() {}
}

class MapboxMap(context: Context) {
    val locationComponent = LocationComponent(context)
    var style: Style? = null
        private set

    fun setStyle(uri: String, callback: Style.OnStyleLoaded) {
        style = Style(uri)
        // The callback runs before setStyle returns; the SDK loads styles asynchronously.
        callback.onStyleLoaded(style!!)
    }
}

class Style(val uri: String) {
    val images = mutableMapOf<String, Bitmap>()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    companion object {
        const val MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v11"
    }
}
