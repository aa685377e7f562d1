package com.sylarel.snappy.taxi.pojo;

/**
 * One result of the Geocoding API's answer.
 */
public class GeocodingAddressList {
    /**
     * Named as the JSON field, so Gson fills it without annotations.
     */
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
