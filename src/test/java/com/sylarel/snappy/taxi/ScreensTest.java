/*
 * Tests what the home screen opens. A tap on the drop address geocodes the pickup and opens
 * AddressSearchFragment with it; an address that cannot be found opens nothing; taps made before
 * the map exists are ignored; a stored booking id shows the car list once. BASE_URL is empty, so
 * no backend runs, and StaticGeocoder replaces the device geocoder with the list each test fills.
 */
package com.sylarel.snappy.taxi;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.sylarel.snappy.R;
import com.sylarel.snappy.taxi.utilities.SessionManager;
import com.sylarel.snappy.taxi.utilities.VariableConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.StaticGeocoder.class)
public class ScreensTest {
    private Application app;

    /** The device's geocoder, answering every lookup with {@link #addresses}. */
    @Implements(Geocoder.class)
    public static class StaticGeocoder {
        /**
         * The list is static so a test can fill it before launch; setUp puts a new empty list here
         * so one test's addresses do not reach the next.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored, so every lookup gets the whole list.
            return addresses;
        }
    }

    @Before
    public void setUp() {
        VariableConstants.BASE_URL = "";
        // Runs AsyncTask background work on the calling thread, so the whole flow completes inside
        // the test's looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StaticGeocoder.addresses = new ArrayList<>();
        app = RuntimeEnvironment.getApplication();
        // Fine location and a last GPS fix at 12.9716, 77.5946 give the pickup coordinates checked
        // in the search arguments.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(GPS_PROVIDER, here);
    }

    /**
     * Drains the looper after the tap so the geocoding result and any fragment transaction have
     * run.
     */
    private ResideMenuActivity tapDropAddress() {
        ResideMenuActivity activity = Robolectric.buildActivity(ResideMenuActivity.class).setup().get();
        activity.findViewById(R.id.etDropAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void geocodedPickupOpensTheAddressSearch() {
        Address address = new Address(Locale.US);
        address.setFeatureName("MG Road");
        address.setLocality("Bengaluru");
        address.setAdminArea("Karnataka");
        address.setCountryName("India");
        StaticGeocoder.addresses.add(address);

        Fragment search = tapDropAddress().getSupportFragmentManager().findFragmentByTag("AddressSearchFragment");
        Bundle arguments = search.getArguments();
        // The expected text is the feature name, locality, admin area and country joined with ",
        // "; the address has no address lines set.
        assertEquals("MG Road, Bengaluru, Karnataka, India", arguments.getString("PickUpAddress"));
        // The coordinates come from the last known fix set in setUp, since the geocoded address
        // carries none.
        assertEquals(12.9716, arguments.getDouble("PickUpLatitude"), 1e-6);
        assertEquals(77.5946, arguments.getDouble("PickUpLongitude"), 1e-6);
        assertEquals("Pickup: MG Road, Bengaluru, Karnataka, India", ((TextView) search.getView()).getText().toString());
    }

    @Test
    public void unknownPickupAddressOpensNoSearch() {
        ResideMenuActivity activity = tapDropAddress();
        // An empty geocoder list gives this toast and no search fragment, and the progress bar is
        // hidden again.
        assertEquals("Address not found", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AddressSearchFragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.pb_home).getVisibility());
    }

    @Test
    public void tapsBeforeTheMapLoadsAreIgnored() {
        // googleMap is static and may still hold a map from an earlier launch; nulling it makes
        // the screen start with no map.
        HomeFragment.googleMap = null;
        // Steps through create, start, postCreate and resume but skips visible(), which setup()
        // would add, and taps before any looper idle.
        ResideMenuActivity activity = Robolectric.buildActivity(ResideMenuActivity.class).create().start().postCreate(null).resume().get();
        activity.findViewById(R.id.etDropAdd).performClick();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AddressSearchFragment"));
    }

    /**
     * commit() stores the id synchronously, before the activity reads it at launch.
     */
    private ActivityController<ResideMenuActivity> startWithBooking(String bookingId) {
        app.getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(SessionManager.KEY_BOOKING_ID, bookingId).commit();
        return Robolectric.buildActivity(ResideMenuActivity.class).setup();
    }

    private static Fragment carList(ActivityController<ResideMenuActivity> controller) {
        return controller.get().getSupportFragmentManager().findFragmentByTag("CarList");
    }

    @Test
    public void openBookingShowsTheCarListOnce() {
        ActivityController<ResideMenuActivity> controller = startWithBooking("B-42");
        assertEquals("Booking B-42", ((TextView) carList(controller).getView()).getText().toString());
        // Stopping and restarting runs start and resume again, and the count below requires that
        // no second CarList fragment is added.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> "CarList".equals(fragment.getTag())).count());
        // With the booking id "0" stored, a fresh launch shows no car list.
        assertNull(carList(startWithBooking("0")));
    }
}
