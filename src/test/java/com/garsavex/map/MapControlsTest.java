package com.garsavex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.activities.tripplanner.TripActivity;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.routing.SKRouteManager;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.skobbler.ngx.map.SKMapSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The map's controls and its search on a guide opened by its free preview: the user's position
 * from the platform's location service, locate me and the compass of follow mode; the search of
 * places and of 3-word addresses, which have no index here.
 */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest extends MapTestBase {

    @Test
    public void locateMeCentersOnTheUserThenFollowsWithTheCompass() throws Exception {
        userAt(48.2100, 16.3600);
        MapActivity map = openMap();
        SKMapSurfaceView view = MapScreens.mapView(map);

        map.findViewById(R.id.Fab_LocateMe).performClick();
        assertTrue(waitFor(() -> Math.abs(view.getMapCenter().getLatitude() - 48.2100) < 1e-6));
        assertEquals(16.3600, view.getMapCenter().getLongitude(), 1e-6);

        map.findViewById(R.id.Fab_LocateMe).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.MapFragment_Compass).getVisibility());
    }

    /** The route button of a pin's page opens the map, which routes from the user to the pin. */
    @Test
    public void pinsRouteButtonOpensTheMapRoutingToThePin() throws Exception {
        userAt(48.2100, 16.3600);
        GuideStartActivity start = openGuide(1001);
        Guide guide = (Guide) start.getIntent().getSerializableExtra(SscFragment.KEY_GUIDE);
        PlaceListToPlaceListItem pin = TripPlannerDataHelper.createCustomPin(PlaceItemPinType.DEFAULT, "Dropped pin",
                48.2035, 16.3695, "", null, guide, UserAccountManager.getInstance().getSignedInUserId(), context, false);
        TripActivity pins = Robolectric.buildActivity(TripActivity.class,
                TripActivity.newIntent(pin.getPlaceList(), "My Pins", guide, start)).setup().get();
        View cards = pins.findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> AppTest.withVisibleText(cards, "Dropped pin") != null));
        Screens.tap(AppTest.withVisibleText(cards, "Dropped pin"));
        PlaceDetailActivityB detail = Robolectric.buildActivity(PlaceDetailActivityB.class,
                nextStarted(pins, PlaceDetailActivityB.class)).setup().get();
        View fab = detail.findViewById(R.id.place_detail_fab);
        assertTrue(waitFor(() -> "Dropped pin".equals(String.valueOf(detail.getTitle())) && fab.getVisibility() == View.VISIBLE));

        // Without a known position the page waits for the platform's next one.
        fab.performClick();
        assertTrue(waitFor(() -> {
            userAt(48.2100, 16.3600);
            return shadowOf(detail).peekNextStartedActivity() != null;
        }));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, nextStarted(detail, MapActivity.class)).setup().get();
        assertTrue(waitFor(() -> texts(map.findViewById(R.id.MapActivity__Preview)).contains("Dropped pin")));
        assertTrue(waitFor(() -> SKRouteManager.getInstance().getCurrentRouteCoordinates() != null));
        List<SKCoordinate> route = SKRouteManager.getInstance().getCurrentRouteCoordinates();
        assertEquals(48.2100, route.get(0).getLatitude(), 1e-4);
        assertEquals(48.2035, route.get(route.size() - 1).getLatitude(), 1e-4);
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
        waitFor(WATCH_MILLIS, () -> false);
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            assertTrue(((MapSearchListResult) field.getAdapter().getItem(i)).getResult().getType() != PlaceSearchResultType.ELNEVIA);
        }
    }
}
