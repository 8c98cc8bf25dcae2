package com.garsavex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.skobbler.ngx.positioner.SKPositionerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's new position while a guide's map is open: it reaches the map, and it is stored with
 * the server, as far apart as the server's configuration asks. A class of its own, as the app's
 * location manager keeps its provider registrations for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest extends MapTestBase {

    @Test
    public void aNewPositionReachesTheOpenMapAndIsStoredWithTheServer() throws Exception {
        userAt(48.2100, 16.3600);
        openMap();

        userAt(48.2200, 16.3800);
        assertTrue(waitFor(() -> SKPositionerManager.getInstance().getCurrentCoordinate() != null
                && Math.abs(SKPositionerManager.getInstance().getCurrentCoordinate().getLatitude() - 48.22) < 1e-6));
        assertEquals(16.38, SKPositionerManager.getInstance().getCurrentCoordinate().getLongitude(), 1e-6);
        assertTrue(waitFor(() -> server.getRequests().stream()
                .anyMatch(r -> r.contains("/store_location") && r.contains("latitude=48.22"))));
    }
}
