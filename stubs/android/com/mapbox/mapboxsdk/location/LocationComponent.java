// Stands in for the Mapbox SDK class of this name (the native map renderer does not run here).
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.Style;

/** Keeps the user's location for the map view, which draws it as a dot while enabled. */
public final class LocationComponent {
    private final Runnable onChange;
    private boolean activated;
    private boolean enabled;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;

    public LocationComponent(Runnable onChange) {
        this.onChange = onChange;
    }

    public void activateLocationComponent(Context context, Style style) {
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        enabled = isEnabled;
        onChange.run();
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void forceLocationUpdate(Location location) {
        lastLocation = location;
        onChange.run();
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }
}
