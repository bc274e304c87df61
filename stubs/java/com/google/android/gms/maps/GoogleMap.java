// Stand-in for Google Maps' GoogleMap: keeps the markers, camera, padding, settings and listeners the app gives it, so the app's map code acts on something and a run can read it back and tap it.
package com.google.android.gms.maps;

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

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    // Viewport used while the fragment's view is not laid out.
    private static final int DEFAULT_WIDTH_PX = 1080;
    private static final int DEFAULT_HEIGHT_PX = 1920;

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(SupportMapFragment fragment, UiSettings uiSettings) {
        this.fragment = fragment;
        this.uiSettings = uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: no location layer is drawn, and no SecurityException comes without
        // permission, unlike Google Maps.
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Applies the move at once (no animation), then calls the callback's onFinish. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // onFinish runs before this returns, while Google Maps calls it once the animation ends.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new MapMarker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    // ---- The stand-in's way for a run to read and tap what a renderer would show. ----

    /** The current markers, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** A tap on the map at the point. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A tap on the marker; unless the listener consumes it, the marker's info window is shown. Returns whether it was consumed. */
    public boolean performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        // Unlike Google Maps, the camera is not moved to the marker.
        marker.showInfoWindow();
        return false;
    }

    /** A tap on the marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** The view the InfoWindowAdapter gave for the shown info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- end of the run-facing members ----

    /**
     * The camera's view box in Web Mercator: a world 256 * 2^zoom px wide, the fragment's view
     * (or 1080x1920) less the padding, centred on the target; tilt and bearing are ignored.
     */
    private LatLngBounds visibleBounds() {
        int width = DEFAULT_WIDTH_PX;
        int height = DEFAULT_HEIGHT_PX;
        View view = fragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            width = view.getWidth();
            height = view.getHeight();
        }
        width = Math.max(1, width - padding[0] - padding[2]);
        height = Math.max(1, height - padding[1] - padding[3]);

        double world = 256.0 * Math.pow(2.0, camera.zoom);
        LatLng target = camera.target;
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(target.latitude))));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double south = latitudeAt(Math.min(world, y + height / 2.0), world);
        double north = latitudeAt(Math.max(0.0, y - height / 2.0), world);

        double west;
        double east;
        if (width >= world) {
            west = -180.0;
            east = 179.999999; // 180 itself wraps to -180
        } else {
            double halfSpan = width / 2.0 / world * 360.0;
            west = target.longitude - halfSpan;
            east = target.longitude + halfSpan;
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private static double latitudeAt(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }

    private final class MapMarker extends Marker {

        MapMarker(MarkerOptions options) {
            super(options);
        }

        @Override
        protected void onRemove() {
            markers.remove(this);
            if (infoWindowMarker == this) {
                infoWindowMarker = null;
                infoWindowView = null;
            }
        }

        /** Asks the adapter for the window, falling back to its contents, as a renderer would. */
        @Override
        protected void onShowInfoWindow() {
            if (!markers.contains(this)) {
                return;
            }
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(this);
                if (view == null) {
                    view = infoWindowAdapter.getInfoContents(this);
                }
            }
            infoWindowMarker = this;
            infoWindowView = view;
        }

        @Override
        protected boolean onIsInfoWindowShown() {
            return infoWindowMarker == this;
        }
    }
}
