// Stand-in for Google Maps' GoogleMap (play-services-maps is not served here). It draws nothing:
// it keeps the camera, the markers and the settings a real map would show, in public fields, and
// projects between LatLng and the MapView's pixels with Web Mercator (a 256 * 2^zoom pixel world
// centred on the camera target).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final UiSettings uiSettings = new UiSettings();
    public final List<MarkerOptions> markers = new ArrayList<>();
    public LatLng target = new LatLng(0, 0);
    public float zoom = 2;
    public boolean myLocationEnabled;
    private final View view;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Never throws here; Google Maps throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Moves the camera at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdateFactory.CameraUpdate update) {
        target = update.target;
        // Zoom is not clamped to the map's zoom range, unlike Google Maps.
        zoom = update.zoom;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Returns nothing, unlike Google Maps, which returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public static class UiSettings {
        public boolean zoomControlsEnabled = true;
        public boolean myLocationButtonEnabled = true;

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }

        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButtonEnabled = enabled;
        }
    }

    /** The camera as it was when the projection was taken. */
    public static class Projection {
        private final double worldSize, centreX, centreY;
        private final int width, height;

        Projection(LatLng target, float zoom, int width, int height) {
            this.worldSize = 256 * Math.pow(2, zoom);
            this.centreX = worldX(target);
            this.centreY = worldY(target);
            this.width = width;
            this.height = height;
        }

        private double worldX(LatLng latLng) {
            return (latLng.longitude + 180) / 360 * worldSize;
        }

        private double worldY(LatLng latLng) {
            double sin = Math.sin(Math.toRadians(latLng.latitude));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        }

        public Point toScreenLocation(LatLng latLng) {
            return new Point((int) Math.round(worldX(latLng) - centreX + width / 2.0),
                    (int) Math.round(worldY(latLng) - centreY + height / 2.0));
        }

        public LatLng fromScreenLocation(Point point) {
            double x = centreX + point.x - width / 2.0;
            double y = centreY + point.y - height / 2.0;
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))),
                    x / worldSize * 360 - 180);
        }

        public VisibleRegion getVisibleRegion() {
            return new VisibleRegion(fromScreenLocation(new Point(width, 0)), fromScreenLocation(new Point(0, height)));
        }
    }
}
