/*
 * Shows an invoice as one text view filled from the invoice string resource. The date and email
 * come from the shared Singleton and the payment mode from the saved session, so those values must
 * be set before this activity starts.
 */
package com.sylarel.snappy.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.sylarel.snappy.R;
import com.sylarel.snappy.taxi.utilities.SessionManager;
import com.sylarel.snappy.taxi.utilities.Singleton;

public class InvoiceVehicleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView invoice = new TextView(this);
        invoice.setText(getString(R.string.invoice, Singleton.getInstance().appoint_date,
                Singleton.getInstance().pass_email, new SessionManager(this).getPaymentMode()));
        setContentView(invoice);
    }
}
