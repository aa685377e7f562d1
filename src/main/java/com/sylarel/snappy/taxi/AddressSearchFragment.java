/*
 * Shows the pickup address passed in the fragment's arguments as one white text view, formatted
 * through the pickup_address string resource.
 */
package com.sylarel.snappy.taxi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylarel.snappy.R;

public class AddressSearchFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView pickup = new TextView(getActivity());
        pickup.setBackgroundColor(0xFFFFFFFF);
        // Needs arguments holding PickUpAddress. With no arguments Bundle at all, getArguments()
        // is null and this line throws.
        pickup.setText(getString(R.string.pickup_address, getArguments().getString("PickUpAddress")));
        return pickup;
    }
}
