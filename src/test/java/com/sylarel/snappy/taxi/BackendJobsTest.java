/*
 * Runs the home screen against a local TaxiBackend HTTP server loaded from a sample file, with the
 * last GPS fix at 12.9716, 77.5946. Each test chooses its case through the session token stored
 * before launch, then checks the outcome: driver markers, the invoice flag, the invoice screen or
 * a payment toast. setUp starts a fresh server and tearDown stops it.
 */
package com.sylarel.snappy.taxi;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sun.net.httpserver.HttpServer;
import com.sylarel.snappy.R;
import com.sylarel.snappy.backend.TaxiBackend;
import com.sylarel.snappy.taxi.utilities.SessionManager;
import com.sylarel.snappy.taxi.utilities.VariableConstants;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The backend jobs against the backend stand-in and its sample data: the user stands at
 * 12.9716, 77.5946, two drivers are near and one is far.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back, so runs never
        // clash over a fixed one.
        server = TaxiBackend.start(0, Paths.get("stubs/taxi-backend.txt"));
        // BASE_URL is static, so this replaces whatever an earlier test in the same JVM left
        // there.
        VariableConstants.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // AsyncTask background work runs synchronously on the calling thread. Its result is
        // delivered once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(GPS_PROVIDER, here);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once and frees its port before the next test.
        server.stop(0);
    }

    /**
     * Stores the token and sets the invoice flag true, then launches and drains the main looper so
     * the backend results have landed. commit() writes synchronously, so the activity reads these
     * values at launch.
     */
    private ActivityController<ResideMenuActivity> start(String sessionToken) {
        app.getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(SessionManager.KEY_SESSION_TOKEN, sessionToken)
                .putBoolean(SessionManager.KEY_INVOICE_RAISED, true).commit();
        ActivityController<ResideMenuActivity> controller = Robolectric.buildActivity(ResideMenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void nearDriversBecomeMarkersAndNoDriversClearThem() {
        ActivityController<ResideMenuActivity> controller = start("");

        // Two markers, each below latitude 13 and drawn with the taxi icon, show that the far
        // sample driver was left out.
        assertEquals(2, HomeFragment.googleMap.markers.size());
        for (MarkerOptions marker : HomeFragment.googleMap.markers) {
            assertTrue(marker.position.latitude < 13);
            assertEquals(R.drawable.taxi_car_marker_on_map, marker.icon.resourceId);
        }
        HomeFragment home = (HomeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertFalse(home.availableDriverLatLng.isEmpty());
        for (LatLng driver : home.availableDriverLatLng) {
            assertTrue(driver.latitude < 13);
        }

        // The centre polling makes the far place the pickup; the next load finds nobody there.
        HomeFragment.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40, -74), 18f));
        // idleFor advances the paused looper's clock, so delayed polling posts due within 2.5 s
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Resuming starts the driver load again, now for the pickup at 40, -74.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Empty means the two earlier markers were removed, not merely that none were added.
        assertTrue(HomeFragment.googleMap.markers.isEmpty());
    }

    @Test
    public void unknownSessionClearsInvoiceFlagAndReloadsDrivers() {
        // The read's default of true makes the check fail if the key is missing; only an explicit
        // false written by the screen passes.
        ActivityController<ResideMenuActivity> controller = start("tok-unknown");
        assertFalse(app.getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(SessionManager.KEY_INVOICE_RAISED, true));

        // Clearing the map first proves that the two markers below come from the reload on resume.
        HomeFragment.googleMap.clear();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, HomeFragment.googleMap.markers.size());
    }

    @Test
    public void unpaidAppointmentOpensTheInvoice() {
        ActivityController<ResideMenuActivity> controller = start("tok-paid");

        // The home screen must start InvoiceVehicleActivity itself and pass the appointment JSON
        // in the ValueStr extra.
        Intent invoice = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(InvoiceVehicleActivity.class.getName(), invoice.getComponent().getClassName());
        assertTrue(invoice.getStringExtra("ValueStr").contains("\"payStatus\":\"0\""));
        // android.R.id.content is the frame holding the view given to setContentView, so its child
        // 0 is the invoice text.
        ViewGroup content = Robolectric.buildActivity(InvoiceVehicleActivity.class, invoice).setup().get()
                .findViewById(android.R.id.content);
        // This test never sets the date, email or payment mode, so the launch with tok-paid must
        // have stored them.
        assertEquals("Date: 2026-12-01 10:30:00\nEmail: rider@example.com\nPayment: card",
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void paymentInProcessShowsNotice() {
        start("tok-processing");
        // Robolectric records each toast, so this reads the text of the most recent one.
        assertEquals("Last Payment is in Process.", ShadowToast.getTextOfLatestToast());
    }
}
