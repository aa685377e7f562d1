// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps is not served here): an
// icon is the drawable's resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    /**
     * Needs no maps initialization here, unlike the real factory.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    public static class BitmapDescriptor {
        public final int resourceId;

        BitmapDescriptor(int resourceId) {
            this.resourceId = resourceId;
        }
    }
}
