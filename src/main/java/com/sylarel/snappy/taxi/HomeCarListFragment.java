/*
 * Shows the open booking as one white text view. The booking id is read from the saved session
 * each time the view is built and is put into the open_booking string resource.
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
import com.sylarel.snappy.taxi.utilities.SessionManager;

public class HomeCarListFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView booking = new TextView(getActivity());
        booking.setBackgroundColor(0xFFFFFFFF);
        // An id that was never stored comes back as the empty string, so the text still renders.
        booking.setText(getString(R.string.open_booking, new SessionManager(getActivity()).getBookingId()));
        return booking;
    }
}
