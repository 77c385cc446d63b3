// Stands in for the Mapbox SDK class of this name (the native map renderer does not run here).
package com.mapbox.mapboxsdk.geometry;

/**
 * Nothing is checked here; the SDK's from throws on out-of-range edges or on a north below the
 * south.
 */
public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() { return latNorth; }
    public double getLonEast() { return lonEast; }
    public double getLatSouth() { return latSouth; }
    public double getLonWest() { return lonWest; }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }
}
