/*
 * Computes the great-circle distance between two latitude/longitude points with the haversine
 * formula, on a sphere of radius 6378.1 km.
 */
package com.telrero.petbar_android.util

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoDistance {
    /**
     * Takes degrees, latitude before longitude, and returns kilometres. Example: 1° of longitude along
     * the equator gives about 111.3 km.
     */
    @JvmStatic
    fun haversineDistanceKm(
        latitude1: Double, longitude1: Double,
        latitude2: Double, longitude2: Double
    ): Double {
        val earthRadius = 6378.1
        val deg2rad = PI / 180.0
        val lat1 = latitude1 * deg2rad
        val lat2 = latitude2 * deg2rad
        val deltaLat = lat2 - lat1
        val deltaLong: Double = longitude2 * deg2rad - longitude1 * deg2rad
        // The haversine value h lies in 0..1: it is 0 for identical points and 1 for antipodal
        // ones, which gives 2·6378.1·asin(1) ≈ 20037 km.
        val haversine: Double =
            sin(deltaLat * 0.5) * sin(deltaLat * 0.5) + sin(deltaLong * 0.5) * sin(deltaLong * 0.5) *
                    cos(lat1) * cos(lat2)
        return 2.0 * earthRadius * asin(sqrt(haversine))
    }
}
