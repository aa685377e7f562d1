/*
 * Wraps the private snappy_session preferences file. Getters read the booking id, session token,
 * device id and payment mode; setters write the invoice flag and the payment mode. A new instance
 * can be made anywhere with a Context, because each one opens the same named file.
 */
package com.sylarel.snappy.taxi.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session, kept in SharedPreferences. Sign-in stores the token, device id and booking id under
 * these keys.
 */
public class SessionManager {
    public static final String PREF_NAME = "snappy_session";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_SESSION_TOKEN = "session_token";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_INVOICE_RAISED = "invoice_raised";
    public static final String KEY_PAYMENT_MODE = "payment_mode";
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getBookingId() {
        // Every getter returns the empty string, never null, for a key that was never stored.
        return pref.getString(KEY_BOOKING_ID, "");
    }

    public String getSessionToken() {
        return pref.getString(KEY_SESSION_TOKEN, "");
    }

    public String getDeviceId() {
        return pref.getString(KEY_DEVICE_ID, "");
    }

    public String getPaymentMode() {
        return pref.getString(KEY_PAYMENT_MODE, "");
    }

    public void setInvoiceRaised(boolean invoiceRaised) {
        // apply() makes the value readable at once through these preferences but writes to disk in
        // the background, and a failed write is not reported.
        pref.edit().putBoolean(KEY_INVOICE_RAISED, invoiceRaised).apply();
    }

    public void setPaymentMode(String paymentMode) {
        pref.edit().putString(KEY_PAYMENT_MODE, paymentMode).apply();
    }
}
