/*
 * Callback that takes one Location; usable as a lambda target.
 */
package com.wellaria.tracker;

import android.location.Location;

@FunctionalInterface
public interface LocationConsumer {

    void accept(Location t);

}
