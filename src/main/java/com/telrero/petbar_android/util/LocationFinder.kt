/*
 * Obtains one device location and reports it through a callback that takes the location and a
 * Boolean. With network on, it asks the Mapbox LocationEngine for a low-power fix, then falls back
 * to the last network location and then to GPS; with only GPS on, it asks for a high-accuracy fix
 * with a 10-second timeout. The callback field holds the active engine request, and every
 * successful engine callback first calls stopLocationUpdates. The Boolean is false only for a
 * follow-up high-accuracy fix sent after an earlier location, and null is always sent with true.
 */
package com.telrero.petbar_android.util

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.mapboxsdk.maps.MapboxMap

class LocationFinder (private val hostActivity: Activity) {

    private var locationEngine: LocationEngine? = null
    var locationManager: LocationManager? = null
        private set
    /**
     * Non-null while an engine request is registered; the GPS timeout in requestPassiveLocation
     * checks it to learn whether a fix already arrived.
     */
    private var callback: LocationEngineCallback<LocationEngineResult>? = null
    private var locationListener: ((Location?, Boolean) -> Unit)? = null
    /**
     * These are snapshots taken in findLocation, so later provider changes are not seen until it
     * is called again.
     */
    private var gpsEnabled = false
    private var networkEnabled = false

    fun isGpsEnabled(): Boolean { return gpsEnabled }

    private fun deliverNullLocation() {
        locationListener?.invoke(null, true)
    }

    private inner class FallbackLocationCallback : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(result: LocationEngineResult?) {
            /* Use the engine's location if there is one; otherwise fall back to the
             * LocationManager's last known network location. */
            val engineLocation = result?.lastLocation
            stopLocationUpdates()
            if (engineLocation != null) {
                locationListener?.invoke(engineLocation, true)
                /* Call again with false to start GPS requests - if applicable */
                if (isGpsEnabled()) { requestPassiveLocation(false) }
            }
            else {
                try {
                    val networkLocation: Location? =
                        locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (networkLocation != null) {
                        locationListener?.invoke(networkLocation, true)
                        /* Call again with false to start GPS requests - if applicable */
                        if (isGpsEnabled()) { requestPassiveLocation(false) }
                    }
                    else if (isGpsEnabled()) {
                        /* No location has been reported yet, so start listening for GPS updates */
                        requestPassiveLocation(true)
                    }
                    else {
                        deliverNullLocation()
                    }
                }
                catch (e: SecurityException) {
                    // Without location permission, the listener receives nothing from this path.
                    return
                }
            }
        }

        override fun onFailure(exception: Exception) {
            Log.e(LocationFinder::class.java.name, exception.toString())
            /* Handle the failure like an empty result so the fallbacks still run */
            onSuccess(null)
        }
    }

    /**
     * Reports the result of a high-accuracy request and passes passive through as the Boolean;
     * only a passive request turns an empty result into a null location.
     */
    private inner class PassiveLocationCallback(private val passive: Boolean) :
            LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(result: LocationEngineResult?) {
            /* At this point, the LocationEngine has requested a more accurate location. */
            val location = result?.lastLocation
            stopLocationUpdates()
            if (location != null) {
                locationListener?.invoke(location, passive)
            }
            else if (passive) {
                deliverNullLocation()
            }
        }
        /**
         * This only logs and leaves the request registered, so for a passive request the 10-second
         * timeout still fires and falls back.
         */
        override fun onFailure(exception: Exception) {
            Log.e(LocationFinder::class.java.name, exception.toString())
        }
    }

    private fun requestPassiveLocation(passive: Boolean) {
        // Asks for updates every 3000 ms at high accuracy; with passive false there is no timeout,
        // so the request stays registered until a fix arrives or stopLocationUpdates is called.
        val request = LocationEngineRequest.Builder(3000L)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .build()

        val delayedCallback = PassiveLocationCallback(passive)
        locationEngine?.requestLocationUpdates(request, delayedCallback, Looper.getMainLooper())
        // Stored so that stopLocationUpdates and the timeout below can find and remove this
        // request.
        callback = delayedCallback

        if (passive) {
            /* Automatically deactivate GPS waiting after 10 seconds and use last known as a fallback.
             * The deactivation removes the callback, so the existence of a callback signals that
             * it hasn't finished yet. */
            Handler().postDelayed({
                // Example: if no fix has arrived after 10000 ms, the callback is still set, so the
                // request is removed and the last known GPS location, or null, is sent with true.
                if (callback != null) {
                    stopLocationUpdates()
                    try {
                        val gpsLocation: Location? =
                            locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        if (gpsLocation != null) {
                            locationListener?.invoke(gpsLocation, true)
                        } else {
                            deliverNullLocation()
                        }
                    } catch (e: SecurityException) {
                        return@postDelayed
                    }
                }
            }, 10000)
        }
    }

    private fun startLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(hostActivity)
        // With network on, this uses the cheap request and its fallbacks; with only GPS on, it
        // goes straight to a high-accuracy request with a timeout.
        if (networkEnabled) {
            requestEngineUpdates()
        }
        else {
            requestPassiveLocation(true)
        }
    }

    private fun requestEngineUpdates() {
        val request = LocationEngineRequest.Builder(3000L)
            .setPriority(LocationEngineRequest.PRIORITY_LOW_POWER)
            .build()

        val fallback = FallbackLocationCallback()
        locationEngine?.requestLocationUpdates(request, fallback, Looper.getMainLooper())
        callback = fallback
    }

    fun stopLocationUpdates() {
        // A second call finds callback null and does nothing.
        if (callback != null) {
            locationEngine?.removeLocationUpdates(callback!!)
            callback = null
        }
    }

    /**
     * Replaces any earlier listener; with checkProviders false, no LocationManager, or neither GPS
     * nor network enabled, the listener gets null at once.
     */
    fun findLocation(checkProviders: Boolean,
                     onLocationObtained: (Location?, Boolean) -> Unit) {
        locationListener = onLocationObtained
        locationManager =
            hostActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        if (!checkProviders || locationManager == null) { deliverNullLocation(); return }

        gpsEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        networkEnabled = locationManager?.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER) == true
        if (gpsEnabled || networkEnabled) {
            startLocationEngine()
        }
        else {
            deliverNullLocation()
        }
    }

    fun attachToMap(map: MapboxMap) {
        /* Nothing is attached to the map */
    }
}
