/*
 * Holds the app's custom permission name as a constant string.
 */
package com.wellaria.tracker;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.wellaria.tracker.permission.MAPS_RECEIVE";
    }
}
