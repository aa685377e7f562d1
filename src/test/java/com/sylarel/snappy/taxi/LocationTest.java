/*
 * Checks the home screen's location handling with BASE_URL empty, so no backend calls run. It
 * covers permission requests and their results, picking the starting fix among providers, polling
 * the map centre into the pickup, the fab moving the camera and the GPS status listener. Each test
 * launches through start() and inspects the HomeFragment and the static GoogleMap it exposes.
 */
package com.sylarel.snappy.taxi;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.sylarel.snappy.R;
import com.sylarel.snappy.taxi.utilities.VariableConstants;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application app;
    private ShadowLocationManager gps;
    private ActivityController<ResideMenuActivity> controller;
    private HomeFragment home;

    @Before
    public void setUp() {
        VariableConstants.BASE_URL = "";
        app = RuntimeEnvironment.getApplication();
        gps = shadowOf(app.getSystemService(LocationManager.class));
    }

    private void start() {
        controller = Robolectric.buildActivity(ResideMenuActivity.class).setup();
        home = (HomeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /**
     * Accuracy is in metres, smaller being better; one test expects a 5 m network fix to win over
     * a 50 m GPS fix.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The camera must be at zoom 18 exactly. Positions may differ by 1e-6 degrees, about 0.1 m.
     */
    private static void assertCamera(double latitude, double longitude) {
        assertEquals(latitude, HomeFragment.googleMap.target.latitude, 1e-6);
        assertEquals(longitude, HomeFragment.googleMap.target.longitude, 1e-6);
        assertEquals(18f, HomeFragment.googleMap.zoom, 0f);
    }

    /**
     * Drains the main looper after the click so any posted camera move or toast has run.
     */
    private void clickFab() {
        controller.get().findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutPermissionAsksForItAndFollowsGpsOnceGranted() {
        start();
        assertFalse(HomeFragment.googleMap.myLocationEnabled);
        // Fragment requests reach the activity with the fragment's index in the upper 16 bits, so
        // masking with 0xffff recovers the fragment's own request code.
        assertEquals(HomeFragment.ACCESS_FINE_PERMISSION, shadowOf(controller.get()).getLastRequestedPermission().requestCode & 0xffff);

        clickFab();
        // With no permission no fix can be read, so the fab only toasts and asks again.
        assertEquals("Location Not found", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeFragment.LOCATION_PERMISSION, shadowOf(controller.get()).getLastRequestedPermission().requestCode & 0xffff);

        // Robolectric never answers a permission request by itself. The test grants the
        // permissions and then calls the fragment's result handler by hand for each request code.
        shadowOf(app).grantPermissions(LOCATION);
        home.onRequestPermissionsResult(HomeFragment.ACCESS_FINE_PERMISSION, LOCATION, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(HomeFragment.googleMap.myLocationEnabled);
        home.onRequestPermissionsResult(HomeFragment.LOCATION_PERMISSION, LOCATION, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // A 5 m GPS fix at 48.8566, 2.3522 is sent to the registered listeners; after idling, the
        // fab should centre on it.
        gps.simulateLocation(fix(GPS_PROVIDER, 48.8566, 2.3522, 5));
        shadowOf(Looper.getMainLooper()).idle();
        clickFab();
        assertCamera(48.8566, 2.3522);
    }

    @Test
    public void mapStartsAtTheBestFixAndPollsItsCentreUntilPaused() {
        shadowOf(app).grantPermissions(LOCATION);
        // GPS reports 50 m and the enabled network provider 5 m, so the camera should start at the
        // network fix, 51.51, -0.13.
        gps.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 51.5, -0.12, 50));
        gps.setProviderEnabled(NETWORK_PROVIDER, true);
        gps.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 51.51, -0.13, 5));
        start();
        GoogleMap map = HomeFragment.googleMap;
        // The map's own zoom and my-location buttons are off, so the fab is the only locate
        // control.
        assertFalse(map.uiSettings.zoomControlsEnabled);
        assertFalse(map.uiSettings.myLocationButtonEnabled);
        assertTrue(map.myLocationEnabled);
        assertCamera(51.51, -0.13);

        // Moving the camera and advancing 300 ms of looper time lets the centre polling store
        // 51.52, -0.1 as the pickup.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.52, -0.1), 18f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The private fields are read by reflection, and the cast unboxes the Double that getField
        // returns.
        assertEquals(51.52, (double) ReflectionHelpers.getField(home, "pickupLat"), 1e-6);
        assertEquals(-0.1, (double) ReflectionHelpers.getField(home, "pickupLong"), 1e-6);

        clickFab();
        // The fab returns to the best fix, not to the polled centre.
        assertCamera(51.51, -0.13);

        controller.pause();
        // The fab has just moved the camera to 51.51, so any further polling would overwrite
        // pickupLat. Keeping 51.52 through five seconds shows that pause stopped the polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(51.52, (double) ReflectionHelpers.getField(home, "pickupLat"), 1e-6);
    }

    @Test
    public void gpsStatusTogglesTheErrorViewAndFix() {
        shadowOf(app).grantPermissions(LOCATION);
        start();
        clickFab();
        // A second lookup reuses the one listener.
        assertEquals(1, gps.getGpsStatusListeners().size());
        List<GpsStatus.Listener> listeners = gps.getGpsStatusListeners();
        // GpsStatusShadowLocationManager keeps this list, so the test can drive the one registered
        // listener by hand.
        GpsStatus.Listener listener = listeners.get(listeners.size() - 1);

        // STOPPED shows the activity's static error view and clears gpsEnabled; STARTED below
        // reverses both.
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        assertEquals(View.VISIBLE, ResideMenuActivity.gpsErrorLayout.getVisibility());
        assertFalse(home.gpsEnabled);

        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        assertEquals(View.GONE, ResideMenuActivity.gpsErrorLayout.getVisibility());
        assertTrue(home.gpsEnabled);

        // A status event before any GPS location leaves gpsFix false, and the same event after a 5
        // m GPS fix sets it.
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertFalse(home.gpsFix);
        gps.simulateLocation(fix(GPS_PROVIDER, 51.5, -0.12, 5));
        shadowOf(Looper.getMainLooper()).idle();
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertTrue(home.gpsFix);
    }
}
