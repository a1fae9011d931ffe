// Stand-in for Google Maps' GoogleMap: keeps a camera, markers and listeners; renders nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_WIDTH_PX = 1080;
    private static final int DEFAULT_HEIGHT_PX = 1920;
    private static final String[] LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused", LocationManager.PASSIVE_PROVIDER};

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    /** The location dot is drawn by a renderer; the position itself is getMyLocation(). */
    public void setMyLocationEnabled(boolean enabled) {}

    public UiSettings getUiSettings() { return uiSettings; }

    /** The device's last known fix (GPS, then network, fused, passive); null while there is none. */
    public Location getMyLocation() {
        // The SDK answers from its my-location layer, with null while that layer is disabled; this
        // reads the last known fix straight from LocationManager, whether or not the layer is on.
        Context context = fragment.getContext();
        if (context == null) return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        for (String provider : LOCATION_PROVIDERS) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) return location;
            } catch (SecurityException | IllegalArgumentException e) {
                // provider unknown here or not permitted: try the next one
            }
        }
        return null;
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) { applyCamera(update); }

    /** No animation here: the camera jumps, then the listeners fire. */
    public void animateCamera(CameraUpdate update) { applyCamera(update); }

    private void applyCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        camera = new CameraPosition(update.target, zoom);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position in marker options");
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public void clear() { markers.clear(); }

    /** Visible area from camera target and zoom (Web Mercator, 256 px tiles) over the map view's size. */
    public Projection getProjection() {
        View view = fragment.getView();
        // When the view has no size yet, this assumes 1080 by 1920 px; the SDK's projection comes
        // from the rendered map.
        double w = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH_PX;
        double h = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT_PX;
        double world = 256 * Math.pow(2, camera.zoom);

        double cx = (camera.target.longitude + 180) / 360 * world;
        double sinLat = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(camera.target.latitude))));
        double cy = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world;

        double north = yToLat(Math.max(0, cy - h / 2), world);
        double south = yToLat(Math.min(world, cy + h / 2), world);
        double west, east;
        if (w >= world) {
            west = -180;
            east = 180;
        } else {
            west = wrapLng((cx - w / 2) / world * 360 - 180);
            east = wrapLng((cx + w / 2) / world * 360 - 180);
        }
        return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east))));
    }

    private static double yToLat(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }

    private static double wrapLng(double lng) {
        return ((lng + 180) % 360 + 360) % 360 - 180;
    }

    // ---- for the host acting as the user (tests) ----

    /** The markers currently on the map, in the order they were added. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }

    /** Taps a marker: returns the click listener's answer, false if none is set or the marker is not on the map. */
    public boolean clickMarker(Marker marker) {
        // Only the listener runs; when it returns false the SDK also centres the camera on the
        // marker and opens its info window, which this stub never does.
        if (markerClickListener == null || !markers.contains(marker)) return false;
        return markerClickListener.onMarkerClick(marker);
    }
}
