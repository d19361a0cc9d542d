/*
 * Shares one GPS registration among named requesters. The first start that has fine-location
 * permission requests GPS fixes every 1000 ms with no minimum distance and registers a GNSS status
 * callback, both on the main looper. Later starts only add their name. stopLocation removes a name
 * and tears the registration down once no names remain, clearing the satellite list.
 */
package app.gps.track

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

object LocationRequester {
    var locationManager: LocationManager? = null
    val requesters = mutableSetOf<String>()
    @JvmField
    val pendingRequesters = mutableSetOf<(Any?) -> Any?>()

    val locationListener: LocationUpdateListener = LocationUpdateListener()
    val gnssCallback: SatelliteStatusCallback = SatelliteStatusCallback()

    @SuppressLint("MissingPermission")
    fun startLocation(ctx: Context, requester: String): Boolean {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        // Names are kept in a set, so starting twice under one name is undone by a single stop.
        requesters.add(requester)

        // A non-null manager means updates are already registered, so this requester just joins
        // them.
        if (locationManager != null) return true

        val manager = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The provider state is recorded only when the registration is first made.
        TrackingState.gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        try {
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000,
                0f,
                locationListener,
                Looper.getMainLooper()
            )
            manager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
            locationManager = manager
            return true
        } catch (_: Exception) {
            // On failure the manager stays null, so the next start tries the registration again.
            requesters.remove(requester)
            TrackingState.lastError = "gps"
        }
        return false
    }

    fun stopLocation(requester: String) {
        requesters.remove(requester)

        // Updates keep running while any other requester remains.
        if (requesters.isNotEmpty()) return

        locationManager?.let {
            it.removeUpdates(locationListener)
            it.unregisterGnssStatusCallback(gnssCallback)
        }
        locationManager = null
        TrackingState.satellites = emptyList()
    }
}
