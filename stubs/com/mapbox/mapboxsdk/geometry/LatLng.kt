/* Stand-in for the Mapbox maps SDK (a native map renderer that cannot load on the JVM): the members MapViewActivity calls. */
package com.mapbox.mapboxsdk.geometry

/**
 * No range check here; the SDK rejects latitudes outside -90 to 90.
 */
data class LatLng(val latitude: Double, val longitude: Double)
