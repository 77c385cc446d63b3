/*
 * One degree of longitude spans about 111.3 km at the equator and cos 60° × 111.3 ≈ 55.7 km at
 * latitude 60, while one degree of latitude stays at 111.3 km.
 */
package com.telrero.petbar_android.util

import com.telrero.petbar_android.util.GeoDistance.haversineDistanceKm
import org.junit.Assert.assertEquals
import org.junit.Test

class GeoDistanceTest {
    @Test
    fun oneDegreeOfLongitudeShrinksWithLatitude() {
        assertEquals(111.3, haversineDistanceKm(0.0, 0.0, 0.0, 1.0), 0.1)
        assertEquals(55.7, haversineDistanceKm(60.0, 0.0, 60.0, 1.0), 0.1)
    }

    @Test
    fun oneDegreeOfLatitudeIsTheSameEverywhere() {
        assertEquals(111.3, haversineDistanceKm(60.0, 10.0, 61.0, 10.0), 0.1)
    }
}
