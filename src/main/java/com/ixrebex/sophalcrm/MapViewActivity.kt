/*
 * Shows an account's stored position as a labelled pin on a Mapbox map and lets the user overwrite
 * that position with the device's current location. onCreate takes the Compte from the "compte"
 * extra, then loads the map asynchronously. Once the streets style has loaded, that callback turns
 * on the location layer and places the pin. If location permission is missing, PermissionsManager
 * requests it, and the answer returns through onRequestPermissionsResult to onPermissionResult,
 * which enables the layer or closes the screen. The save button copies the last known fix into the
 * Compte and persists it, and the lifecycle overrides relay each activity event to the MapView.
 */
package com.ixrebex.sophalcrm

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.util.Utils

class MapViewActivity : AppCompatActivity(), PermissionsListener {
    private var mapView : MapView? = null
    private lateinit var mapboxMap: MapboxMap
    private lateinit var compte: Compte
    /**
     * The manager keeps this activity as its PermissionsListener, so permission outcomes are
     * delivered to onExplanationNeeded and onPermissionResult below.
     */
    private var permissionsManager = PermissionsManager(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapbox needs to be initialised with the access token before the layout holding the
        // MapView is inflated.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token))
        setContentView(R.layout.activity_mapview)

        val bundle = intent.extras
        // This account object is shown on the map and is later mutated by the save button.
        compte = bundle?.getSerializable("compte") as Compte
        mapView = findViewById(R.id.mapView)
        // Passing savedInstanceState lets the map restore what onSaveInstanceState stored, and the
        // overrides below keep the MapView in step with the activity lifecycle.
        mapView?.onCreate(savedInstanceState)
        // The map arrives asynchronously, and the lateinit mapboxMap is assigned only here, so the
        // save listener checks isInitialized before using it.
        mapView?.getMapAsync { mapboxMap ->
            this.mapboxMap=mapboxMap
            // Loading the style is also asynchronous, and the image, symbol manager and location
            // component all need the loaded style, so they are set up inside this callback.
            this.mapboxMap.setStyle(Style.MAPBOX_STREETS) { style ->
                enableLocationComponent(style)

                val symbolManager:SymbolManager
                // Create a new symbol layer via the Symbol Manager
                // Add the marker image to map
                style.addImage("DERE_PIN",
                    BitmapFactory.decodeResource(
                        this.resources, R.drawable.mapbox_marker_icon_default))
                // The SymbolManager is bound to this view, map and style, and the pin it draws
                // uses the "DERE_PIN" image id registered just above.
                symbolManager = SymbolManager(mapView!!, mapboxMap, style)
                // With overlap allowed and placement ignored, the pin and its label stay drawn
                // even where they collide with map labels or other symbols.
                symbolManager.iconAllowOverlap = true
                symbolManager.iconIgnorePlacement = true

                // Coordinates are stored as strings, with an empty string meaning none is set; for
                // example lat "36.75" and long "3.06" give a pin at LatLng(36.75, 3.06) labelled
                // with the account name.
                if (compte.lat!="" && compte.long!="") {
                    // Create a symbol at the specified location
                    val symbolOptions = SymbolOptions()
                        .withLatLng(LatLng(compte.lat.toDouble(), compte.long.toDouble()))
                        .withIconImage("DERE_PIN")
                        .withTextField(compte.accountname)
                        .withIconSize(1.0f)
                    symbolManager.create(symbolOptions)
                }
                else{ Utils.showToast("No latitude and longitude ")}
            }
        }

        findViewById<Button>(R.id.btnsavemap).setOnClickListener(saveBtnClickListner)
    }

    private val  saveBtnClickListner = View.OnClickListener {
        // This is null until the map is ready, the location component has been activated and it
        // has a fix; in that case the tap does nothing and the activity stays open.
        val lastKnownLocation = if (::mapboxMap.isInitialized && mapboxMap.locationComponent.isLocationComponentActivated)
            mapboxMap.locationComponent.lastKnownLocation else null
        // With a fix, for example latitude 36.7538, the coordinates are written back as strings
        // such as "36.7538" and persisted through updatelocation before the screen closes.
        if (lastKnownLocation != null) {
            compte.lat=lastKnownLocation.latitude.toString()
            compte.long=lastKnownLocation.longitude.toString()
            compte.updatelocation()
            finish()
        }

    }

    /**
     * This activates the location layer only when permission is already granted; otherwise it
     * starts a request and is called again from onPermissionResult if the user accepts.
     */
    @SuppressLint("WrongConstant")
    private fun enableLocationComponent(loadedMapStyle: Style) {
// Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(this)) {

            // Create and customize the LocationComponent's options
            val customLocationComponentOptions = LocationComponentOptions.builder(this)
                .trackingGesturesManagement(true)
                .accuracyColor(ContextCompat.getColor(this, R.color.mapboxGreen))
                .build()

            // The activation options tie the component to the style passed in, which is the map's
            // currently loaded style.
            val locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(this, loadedMapStyle)
                    .locationComponentOptions(customLocationComponentOptions)
                    .build()

            // Get an instance of the LocationComponent and then adjust its settings
            mapboxMap.locationComponent.apply {

                // Activate the LocationComponent with options
                activateLocationComponent(locationComponentActivationOptions)

                // Enable to make the LocationComponent visible
                isLocationComponentEnabled = true

                // Set the LocationComponent's camera mode
                cameraMode = CameraMode.TRACKING

                // Set the LocationComponent's render mode
                renderMode = RenderMode.COMPASS

            }
        } else {
            // The request is asynchronous, and its answer comes back through
            // onRequestPermissionsResult.
            permissionsManager = PermissionsManager(this)
            permissionsManager.requestLocationPermissions(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The manager interprets the result and calls onPermissionResult on this activity.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Called by the permissions manager when an explanation of the location request should be
     * given; here only a toast is shown.
     */
    override fun onExplanationNeeded(permissionsToExplain: MutableList<String>) {
        Toast.makeText(this, R.string.user_location_permission_explanation, Toast.LENGTH_LONG).show()
    }

    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // The style is non-null here because a permission request is only started from within
            // the style-loaded callback.
            enableLocationComponent(mapboxMap.style!!)
        } else {
            Toast.makeText(this, R.string.user_location_permission_not_granted, Toast.LENGTH_LONG)
                .show()
            // Without location permission the screen closes, so the save button cannot be reached
            // without a location source.
            finish()
        }
    }
    // Add the mapView lifecycle to the activity's lifecycle methods
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }
    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }
    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state written here is what mapView.onCreate receives when the activity is recreated.
        mapView?.onSaveInstanceState(outState)
    }
    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Prevent leaks
        mapView?.onDestroy()
    }
}
