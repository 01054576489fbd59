/* Stand-in for the Mapbox maps SDK (a native map renderer that cannot load on the JVM): the members MapViewActivity calls. */
package com.mapbox.mapboxsdk.plugins.annotation

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class Symbol(val latLng: LatLng?, val iconImage: String?, val textField: String?)

class SymbolOptions {
    private var latLng: LatLng? = null
    private var iconImage: String? = null
    private var textField: String? = null

    fun withLatLng(latLng: LatLng) = apply { this.latLng = latLng }
    fun withIconImage(iconImage: String) = apply { this.iconImage = iconImage }
    fun withTextField(textField: String) = apply { this.textField = textField }
    /**
     * The size is dropped in this stub; the SDK applies it.
     */
    fun withIconSize(iconSize: Float) = this
    fun build() = Symbol(latLng, iconImage, textField)
}

/** Keeps the symbols it creates. */
class SymbolManager(mapView: MapView, mapboxMap: MapboxMap, style: Style) {
    var iconAllowOverlap: Boolean? = null
    var iconIgnorePlacement: Boolean? = null
    val annotations = mutableListOf<Symbol>()

    fun create(options: SymbolOptions): Symbol = options.build().also { annotations.add(it) }
}
