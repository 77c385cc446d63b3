// Stands in for the Mapbox SDK class of this name (the native map renderer does not run here).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padded view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return map -> {
            CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition()).target(bounds.getCenter());
            double worldWidth = (bounds.getLonEast() - bounds.getLonWest()) / 360.0;
            double worldHeight = Math.abs(MapboxMap.mercatorY(bounds.getLatSouth()) - MapboxMap.mercatorY(bounds.getLatNorth()));
            double width = map.getViewWidth() - 2.0 * padding;
            double height = map.getViewHeight() - 2.0 * padding;
            if (width > 0 && height > 0 && (worldWidth > 0 || worldHeight > 0)) {
                double scale = Math.min(worldWidth > 0 ? width / worldWidth : Double.MAX_VALUE,
                        worldHeight > 0 ? height / worldHeight : Double.MAX_VALUE);
                builder.zoom(Math.max(0, Math.log(scale / map.getTileSize()) / Math.log(2)));
            }
            return builder.build();
        };
    }
}
