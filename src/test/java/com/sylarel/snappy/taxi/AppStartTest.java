/*
 * Launches ResideMenuActivity under Robolectric and checks the home screen it builds. The test
 * expects a HomeFragment in main_fragment, a MapView whose map is ready, and the drop-address
 * field, the fab and the top bar shown, with the progress bar hidden.
 */
package com.sylarel.snappy.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.MapView;
import com.sylarel.snappy.R;
import com.sylarel.snappy.taxi.utilities.VariableConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheHomeScreen() {
        // Empty unless the run names a backend (README): then the home screen talks to it.
        VariableConstants.BASE_URL = System.getProperty("snappy.base_url", "");
        // setup() runs create, start, postCreate, resume and visible, so the fragment's view and
        // map exist before the checks below.
        ResideMenuActivity activity = Robolectric.buildActivity(ResideMenuActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof HomeFragment);
        assertTrue(activity.findViewById(R.id.map) instanceof MapView);
        assertNotNull(HomeFragment.googleMap);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etDropAdd).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_home).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_top).getVisibility());
    }
}
