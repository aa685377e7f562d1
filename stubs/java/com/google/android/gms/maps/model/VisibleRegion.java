// Stand-in for Google Maps' VisibleRegion (play-services-maps is not served here): two of the
// visible area's corners.
package com.google.android.gms.maps.model;

public class VisibleRegion {
    public final LatLng farRight;
    public final LatLng nearLeft;

    public VisibleRegion(LatLng farRight, LatLng nearLeft) {
        this.farRight = farRight;
        this.nearLeft = nearLeft;
    }
}
