package com.sylarel.snappy.taxi;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sylarel.snappy.R;

public class ResideMenuActivity extends FragmentActivity {
    /**
     * The "GPS is off" view; HomeFragment's GPS listener shows and hides it.
     */
    public static View gpsErrorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reside_menu);
        // Each onCreate points the static at this activity's view, so the GPS listener always
        // reaches the newest screen.
        gpsErrorLayout = findViewById(R.id.gps_error);
        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment, new HomeFragment())
                    .commit();
        }
    }
}
