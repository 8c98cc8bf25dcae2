package com.garsavex.helpers.search;

import android.location.Location;

/**
 * Gives the location that search results are measured from (null when none is known).
 */
public interface ReferenceLocationProvider {
    Location getReferenceLocation();
}
