package com.sylarel.snappy.taxi;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android keeps GpsStatus listeners working for apps that target R or lower, as this one does;
 * Robolectric's shadow refuses them on every SDK above R. This one keeps them, in the list that
 * getGpsStatusListeners() reads. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class GpsStatusShadowLocationManager extends ShadowLocationManager {

    private Set<GpsStatus.Listener> listeners() {
        // Reads the parent's private field, so the listeners added here are the ones
        // getGpsStatusListeners() returns.
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // It is a set, so adding the same listener twice keeps only one.
        listeners().add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners().remove(listener);
    }
}
