// Stand-in for Google Maps' GoogleMap (a renderer): keeps its markers, polylines, camera and traffic
// flag. Read accessors for tests: getMarkers(), getPolylines(); performMapClick(LatLng)
// clicks the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean traffic;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    /**
     * Moves the camera at once through moveCamera, so the listener fires before this returns; the
     * real map animates the change over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    /**
     * Ignored in this stub, as are the three setters below; the real map applies the map type, the
     * my-location layer, buildings and indoor maps.
     */
    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void performMapClick(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }
}
