// Stands in for the Mapbox SDK class of this name (the native map renderer does not run here).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import java.util.ArrayList;
import java.util.List;

/** The map's state: camera, markers, style and listeners; positions use Web Mercator. */
public final class MapboxMap {
    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final LocationComponent locationComponent;
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private OnMarkerClickListener onMarkerClickListener;
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.locationComponent = new LocationComponent(mapView::invalidate);
    }

    /**
     * No style is fetched or parsed here: the uri is only stored, and the style counts as loaded
     * on the next main-loop turn with no failure path, unlike the SDK, which loads it from the
     * uri.
     */
    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        final Style loading = new Style(uri);
        mapView.post(() -> {
            style = loading;
            mapView.invalidate();
            if (callback != null) {
                callback.onStyleLoaded(loading);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    /**
     * The padding is stored but nothing reads it, so the camera target stays at the view's centre,
     * unlike the SDK, where padding shifts it.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition.target == null) {
            cameraPosition = new CameraPosition.Builder(cameraPosition).target(this.cameraPosition.target).build();
        }
        this.cameraPosition = cameraPosition;
        mapView.invalidate();
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
    }

    public void moveCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition(this));
    }

    /** Moves straight to the end position: nothing is drawn in between. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        marker.setMapboxMap(this);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        mapView.invalidate();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    /** Calls the marker click listener for the topmost marker within radius pixels of (x, y). */
    boolean onTap(float x, float y, float radius) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            PointF point = toScreenLocation(markers.get(i).getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= radius) {
                return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(markers.get(i));
            }
        }
        return false;
    }

    public int getViewWidth() {
        return mapView.getWidth();
    }

    public int getViewHeight() {
        return mapView.getHeight();
    }

    /** Pixels a 0..1 Web Mercator world spans at zoom 0 (512 dp tiles, as the SDK). */
    public double getTileSize() {
        return 512.0 * mapView.getResources().getDisplayMetrics().density;
    }

    public static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return getTileSize() * Math.pow(2, cameraPosition.zoom);
    }

    /**
     * The camera has no bearing or tilt here, so screen positions follow from target and zoom
     * alone.
     */
    PointF toScreenLocation(LatLng latLng) {
        LatLng target = cameraPosition.target;
        double scale = worldSize();
        double x = (latLng.getLongitude() - target.getLongitude()) / 360.0 * scale + getViewWidth() / 2.0;
        double y = (mercatorY(latLng.getLatitude()) - mercatorY(target.getLatitude())) * scale + getViewHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    LatLng fromScreenLocation(float x, float y) {
        LatLng target = cameraPosition.target;
        double scale = worldSize();
        double longitude = target.getLongitude() + (x - getViewWidth() / 2.0) / scale * 360.0;
        double mercator = mercatorY(target.getLatitude()) + (y - getViewHeight() / 2.0) / scale;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercator))));
        return new LatLng(latitude, longitude);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
