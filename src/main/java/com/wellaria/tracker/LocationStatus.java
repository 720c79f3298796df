/*
 * Four states of location availability, each mapped to a drawable resource for display.
 */
package com.wellaria.tracker;

enum LocationStatus {
    AVAILABLE,
    LOW_ACCURACY,
    UNAVAILABLE,
    OFF;

    static int getImageResource(LocationStatus status) {
        switch (status) {
            case AVAILABLE:
                return R.drawable.gps_fixed_48dp;
            case UNAVAILABLE:
                return R.drawable.gps_nofix_48dp;
            // Low accuracy shares the no-fix icon with UNAVAILABLE.
            case LOW_ACCURACY:
                return R.drawable.gps_nofix_48dp;
            case OFF:
                return R.drawable.gps_off_48dp;
            default:
                return 0;
        }
    }
}
