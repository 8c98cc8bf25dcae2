package com.garsavex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.tripplanner.PlaceId;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.routing.SKRouteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The map screen of a guide opened by its free preview, on the map SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest extends MapTestBase {

    @Test
    public void tappedPlaceShowsItsPreviewRoutesToItAndOpensItsPage() throws Exception {
        MapActivity map = openMap();
        SKMapSurfaceView view = MapScreens.mapView(map);
        View preview = map.findViewById(R.id.MapActivity__Preview);

        MapScreens.tapMapAt(view, 48.2085, 16.3731);
        assertTrue(waitFor(() -> texts(preview).contains("St. Stephen's Cathedral")));

        // No position is known: the user is asked to tap the start of the route.
        map.findViewById(R.id.Fab_Route).performClick();
        assertEquals(map.getString(R.string.map_routing_other_location_toast), ShadowToast.getTextOfLatestToast());
        MapScreens.tapMapAt(view, 48.2000, 16.3500);
        assertTrue(waitFor(() -> SKRouteManager.getInstance().getCurrentRouteCoordinates() != null));
        List<SKCoordinate> route = SKRouteManager.getInstance().getCurrentRouteCoordinates();
        assertEquals(48.2085, route.get(route.size() - 1).getLatitude(), 1e-4);
        assertTrue(texts(preview).contains(map.getString(R.string.map_routing_other_location)));

        map.findViewById(R.id.MapLocationPreview_LocationContainer).performClick();
        assertTrue(waitFor(() -> shadowOf(map).peekNextStartedActivity() != null));
        nextStarted(map, PlaceDetailActivityB.class);
    }

    /** Rome's pharmacy, from the facilities database downloaded after the guide, is on its map; a tap shows its card. */
    @Test
    public void guideFacilityIsOnTheMapAndTappedShowsItsCard() throws Exception {
        GuideStartActivity start = openGuide(1003);
        assertTrue(waitFor(() -> GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(1003).getLastDownloadedFacilities() != null));
        shadowOf(start).clickMenuItem(R.id.action_map);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, nextStarted(start, MapActivity.class)).setup().get();
        SKMapSurfaceView view = MapScreens.mapView(map);
        View preview = map.findViewById(R.id.MapActivity__Preview);
        // The map opens on the sights; the user drags the pharmacy by the station, east of them, into view.
        assertTrue(waitFor(() -> view.getZoomLevel() > 12));
        MapScreens.dragMapTo(view, 41.901, 12.501);
        assertTrue(waitFor(() -> {
            MapScreens.tapMapAt(view, 41.901, 12.501);
            return texts(preview).containsAll(Arrays.asList("Farmacia Termini", "Farmacia Termini (Pharmacy)"));
        }));
    }

    /** The trip day's "add from map" opens the map as a picker (DayOverviewFragment.onAddPlaceFromMap). */
    @Test
    public void pickerReturnsThePlaceChosenOnTheMap() throws Exception {
        GuideStartActivity start = openGuide(1001);
        Intent picker = new Intent(start, MapActivity.class)
                .putExtra("KEY_OPEN_LIMITED_DETAIL", true)
                .putExtra("current_guide", start.getIntent().getSerializableExtra(SscFragment.KEY_GUIDE));
        new SelectionHelper<PlaceId>(SelectionHelper.SELECTION_MODE_CONSERVATIVE_MULTIPLE, new LinkedHashSet<PlaceId>(), "").addToIntent(picker);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, picker).setup().get();
        assertTrue(waitFor(() -> MapScreens.mapView(map) != null && MapScreens.mapView(map).getMapCenter().getLatitude() > 48));
        View preview = map.findViewById(R.id.MapActivity__Preview);
        MapScreens.tapMapAt(MapScreens.mapView(map), 48.1986, 16.3630);
        assertTrue(waitFor(() -> texts(preview).contains("Naschmarkt")));

        map.findViewById(R.id.Fab_Select).performClick();
        shadowOf(map).clickMenuItem(R.id.action_save);
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        SelectionHelper<PlaceId> result = SelectionHelper.fromResult(shadowOf(map).getResultIntent());
        assertEquals(Collections.singleton(new PlaceId(PlaceListItemType.GARSAVEX_LOCATION, 2003)), result.getNewlySelected());
    }
}
