/* Stand-in for Mapbox's permissions helper: checks and requests Android's real location permission. */
package com.mapbox.android.core.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

interface PermissionsListener {
    fun onExplanationNeeded(permissionsToExplain: MutableList<String>)
    fun onPermissionResult(granted: Boolean)
}

class PermissionsManager(private val listener: PermissionsListener) {
    fun requestLocationPermissions(activity: Activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            listener.onExplanationNeeded(mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION))
        }
        // Only fine location is requested; Mapbox also asks for coarse location.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE) {
            listener.onPermissionResult(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    companion object {
        private const val REQUEST_CODE = 0

        /**
         * Only fine location counts, where Mapbox also accepts a coarse grant.
         */
        @JvmStatic
        fun areLocationPermissionsGranted(context: Context) =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
