package com.sylarel.snappy.taxi.utilities;

/**
 * Hands values from one screen to the next.
 */
public class Singleton {
    private static Singleton instance;
    public String pass_email;
    public String appoint_date;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }
}
