// Stands in for the Mapbox SDK class of this name (the native map renderer does not run here).
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private final MapboxMap mapboxMap;

    Projection(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    /** The corners of the view, from the camera target and zoom in Web Mercator. */
    public VisibleRegion getVisibleRegion() {
        int width = mapboxMap.getViewWidth();
        int height = mapboxMap.getViewHeight();
        return new VisibleRegion(mapboxMap.fromScreenLocation(0, height), mapboxMap.fromScreenLocation(width, 0));
    }
}
