package com.sylarel.snappy.taxi.pojo;

import java.util.ArrayList;

/**
 * The Geocoding API's answer, as Gson reads it.
 */
public class GeocodingResponse {
    private String status;
    /**
     * Null when the answer carries no "results" field, because Gson leaves missing fields unset.
     */
    private ArrayList<GeocodingAddressList> results;

    public String getStatus() {
        return status;
    }

    public ArrayList<GeocodingAddressList> getResults() {
        return results;
    }
}
