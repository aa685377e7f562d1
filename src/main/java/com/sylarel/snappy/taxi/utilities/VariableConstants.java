package com.sylarel.snappy.taxi.utilities;

public class VariableConstants {
    /**
     * The taxi backend, ending in "/". Empty unless the system property snappy.base_url gives it;
     * with it empty the backend calls are skipped.
     */
    public static String BASE_URL = System.getProperty("snappy.base_url", "");
    /**
     * Geocoding API key: there is none.
     */
    public static String GOOGLE_SERVER_API_KEY = "";
}
