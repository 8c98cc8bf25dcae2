package com.garsavex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.skobbler.ngx.map.SKMapSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map's controls and its search on a guide opened by its free preview: the user's position
 * from the platform's location service, locate me and the compass of follow mode; the search of
 * places and of 3-word addresses, which have no index here.
 */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest extends MapTestBase {

    private MapActivity openMap() throws Exception {
        GuideStartActivity start = openGuide(1001);
        shadowOf(start).clickMenuItem(R.id.action_map);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, nextStarted(start, MapActivity.class)).setup().get();
        assertTrue(waitFor(() -> MapScreens.mapView(map) != null && MapScreens.mapView(map).getMapCenter().getLatitude() > 48));
        return map;
    }

    @Test
    public void locateMeCentersOnTheUserThenFollowsWithTheCompass() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(48.2100);
        user.setLongitude(16.3600);
        user.setAccuracy(5);
        user.setTime(System.currentTimeMillis());
        shadowOf(platform).simulateLocation(user);
        MapActivity map = openMap();
        SKMapSurfaceView view = MapScreens.mapView(map);

        map.findViewById(R.id.Fab_LocateMe).performClick();
        assertTrue(waitFor(() -> Math.abs(view.getMapCenter().getLatitude() - 48.2100) < 1e-6));
        assertEquals(16.3600, view.getMapCenter().getLongitude(), 1e-6);

        map.findViewById(R.id.Fab_LocateMe).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.MapFragment_Compass).getVisibility());
    }

    @Test
    public void searchFindsGuidePlacesAndNoThreeWordAddressWithoutItsIndex() throws Exception {
        MapActivity map = openMap();
        SearchView search = map.findViewById(R.id.search_view);
        AutoCompleteTextView field = map.findViewById(R.id.search_field);

        search.setQuery("Naschm", false);
        assertTrue(waitFor(() -> field.getAdapter().getCount() > 0));
        assertEquals("Naschmarkt", ((MapSearchListResult) field.getAdapter().getItem(0)).getResult().getName());

        search.setQuery("1042.377.2188", false);
        assertTrue(waitFor(() -> "1042.377.2188".equals(field.getText().toString())));
        // The search runs its providers; the 3-word one finds no index and gives nothing.
        waitFor(() -> false);
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            assertTrue(((MapSearchListResult) field.getAdapter().getItem(i)).getResult().getType() != PlaceSearchResultType.ELNEVIA);
        }
    }
}
