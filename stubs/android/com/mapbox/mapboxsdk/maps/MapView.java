// Stands in for the Mapbox SDK class of this name (the native map renderer does not run here).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

/** A flat map: a plain background with the markers and the user's location as dots; drag pans. */
public class MapView extends FrameLayout {
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private float downX, downY, lastX, lastY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(mapboxMap));
    }

    /**
     * These lifecycle calls do nothing here, unlike the SDK's MapView, which needs them to create,
     * run and release its renderer; onSaveInstanceState keeps no camera state.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mapboxMap.getStyle() != null ? 0xFFEAE6DF : 0xFFF4F4F4);
        paint.setColor(0xFFD0453A);
        for (Marker marker : mapboxMap.getMarkers()) {
            PointF point = mapboxMap.toScreenLocation(marker.getPosition());
            canvas.drawCircle(point.x, point.y, 6 * density, paint);
        }
        LocationComponent component = mapboxMap.getLocationComponent();
        Location location = component.getLastKnownLocation();
        if (component.isLocationComponentEnabled() && location != null) {
            PointF point = mapboxMap.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            paint.setColor(0xFF2F80ED);
            canvas.drawCircle(point.x, point.y, 8 * density, paint);
        }
    }

    /**
     * Only a one-finger drag pans and a short tap picks a marker; there is no pinch zoom,
     * rotation, tilt or fling as in the SDK.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                LatLng target = mapboxMap.fromScreenLocation(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
                lastX = event.getX();
                lastY = event.getY();
                mapboxMap.setCameraPosition(new CameraPosition.Builder(mapboxMap.getCameraPosition()).target(target).build());
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) < 8 * density) {
                    mapboxMap.onTap(event.getX(), event.getY(), 16 * density);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
