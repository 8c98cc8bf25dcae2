package com.garsavex.helpers.filtering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.map.MapDataLoadedEvent;
import com.garsavex.map.MapScreens;
import com.skobbler.ngx.map.SKMapSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import de.greenrobot.event.EventBus;

/**
 * Place filters on a guide opened by its free preview: the map's filter action opens the filter
 * screen with the guide's subcategories; the one chosen there is handed back to the map, which then
 * shows the places of that subcategory alone, and kept for the guide; closing the map's "filters
 * applied" bar brings the defaults back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceFilterTest extends AppTest {

    /** The map of Rome, from the map button of its guide opened by the free preview. */
    private MapActivity openRomeMap() throws Exception {
        GuideStartActivity start = Screens.previewedGuide(this, 1003);
        shadowOf(start).clickMenuItem(R.id.action_map);
        return Robolectric.buildActivity(MapActivity.class, nextStarted(start, MapActivity.class)).setup().get();
    }

    @Test
    public void aChosenSubcategoryIsHandedBackAndKeptAndResetBringsTheDefaults() throws Exception {
        MapActivity map = openRomeMap();
        SKMapSurfaceView view = MapScreens.mapView(map);
        View preview = map.findViewById(R.id.MapActivity__Preview);
        assertTrue(waitFor(() -> {
            MapScreens.tapMapAt(view, 41.8902, 12.4922);
            return texts(preview).contains("Colosseum");
        }));
        // The user closes the place's preview (a tap where no place is) before filtering: a place
        // still selected when the map loads again stays on it.
        MapScreens.tapMapAt(view, 41.8870, 12.4922);
        shadowOf(map).clickMenuItem(R.id.action_filter);
        Intent filterIntent = nextStarted(map, PlaceFilterActivity.class);
        PlaceFilterActivity filter = Robolectric.buildActivity(PlaceFilterActivity.class, filterIntent).setup().get();
        View screen = filter.getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withText(screen, "Church") != null && AppTest.withText(screen, "Monument") != null));

        // Once the map has its places, every subcategory is on; unticking the monuments leaves the churches.
        AppTest.withText(screen, "Monument").performClick();
        shadowOf(filter).clickMenuItem(R.id.action_done);
        ShadowActivity result = shadowOf(filter);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        PlaceFilterOptions chosen = PlaceFilterActivity.getResult(result.getResultIntent());
        assertEquals(Collections.singleton(new LocationTypeFilterOption(101)), chosen.locationTypeFilterOptions);
        assertEquals(chosen, PlaceFilterActivity.loadSavedOptions(1003));

        MapLoads loads = new MapLoads();
        EventBus.getDefault().register(loads);
        shadowOf(map).receiveResult(filterIntent, result.getResultCode(), result.getResultIntent());
        View applied = map.findViewById(R.id.filters_applied_overlay);
        assertTrue(waitFor(() -> applied.getVisibility() == View.VISIBLE));
        // The map loads its places again and shows the churches alone: the Pantheon, no longer the
        // Colosseum (a monument). The taps wait for that load: one that selects the Colosseum before
        // it would keep the Colosseum on the map.
        assertTrue(waitFor(() -> loads.last != null
                && loads.last.newAllPoisCopy().stream().noneMatch(poi -> "Colosseum".equals(poi.getName()))));
        EventBus.getDefault().unregister(loads);
        assertTrue(waitFor(() -> {
            MapScreens.tapMapAt(view, 41.8986, 12.4769);
            MapScreens.tapMapAt(view, 41.8902, 12.4922);
            return !texts(preview).contains("Colosseum");
        }));
        MapScreens.tapMapAt(view, 41.8986, 12.4769);
        assertTrue(waitFor(() -> texts(preview).contains("Pantheon")));
        map.findViewById(R.id.filters_applied_overlay_close).performClick();
        assertNull(PlaceFilterActivity.loadSavedOptions(1003));
        assertTrue(waitFor(() -> applied.getVisibility() != View.VISIBLE));
    }

    @Test
    public void editsKeptOverARecreationAreNotDroppedWithoutAsking() throws Exception {
        MapActivity map = openRomeMap();
        shadowOf(map).clickMenuItem(R.id.action_filter);
        ActivityController<PlaceFilterActivity> filterScreen = Robolectric.buildActivity(PlaceFilterActivity.class,
                nextStarted(map, PlaceFilterActivity.class)).setup();
        View before = filterScreen.get().getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withText(before, "Monument") != null));
        AppTest.withText(before, "Monument").performClick();

        // The screen is rotated; Back then asks before the edits are dropped.
        PlaceFilterActivity filter = filterScreen.recreate().get();
        View screen = filter.getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withText(screen, "Monument") != null));
        filter.onBackPressed();
        assertTrue(waitFor(() -> Screens.dialogOf(filter) != null && texts(Screens.dialogOf(filter).getWindow().getDecorView())
                .contains(filter.getString(R.string.dialog_confirm_discard_message))));
        assertFalse(filter.isFinishing());
    }

    @Test
    public void aChosenFactFilterIsShownAgainAndKept() throws Exception {
        MapActivity map = openRomeMap();
        shadowOf(map).clickMenuItem(R.id.action_filter);
        Intent filterIntent = nextStarted(map, PlaceFilterActivity.class);
        PlaceFilterActivity filter = Robolectric.buildActivity(PlaceFilterActivity.class, filterIntent).setup().get();
        View screen = filter.getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withText(screen, "Baroque") != null));
        AppTest.withText(screen, "Baroque").performClick();
        shadowOf(filter).clickMenuItem(R.id.action_done);
        PlaceFilterOptions chosen = PlaceFilterActivity.getResult(shadowOf(filter).getResultIntent());
        assertTrue(chosen.locationTypeFilterOptions.contains(new LocationTypeFilterOption(101,
                Collections.singleton(new TextFactFilterOption(8, Collections.singleton("Baroque"))))));

        // Opened again with that filter and left unchanged: Back asks nothing, Done keeps the filter.
        shadowOf(map).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        shadowOf(map).clickMenuItem(R.id.action_filter);
        PlaceFilterActivity again = Robolectric.buildActivity(PlaceFilterActivity.class, nextStarted(map, PlaceFilterActivity.class)).setup().get();
        View againScreen = again.getWindow().getDecorView();
        assertTrue(waitFor(() -> AppTest.withText(againScreen, "Baroque") != null));
        again.onBackPressed();
        assertTrue(again.isFinishing());
        shadowOf(again).clickMenuItem(R.id.action_done);
        assertEquals(chosen, PlaceFilterActivity.getResult(shadowOf(again).getResultIntent()));
    }

    /** The map's last data load, as the map gets it (on the main thread, after it). */
    public static final class MapLoads {
        volatile MapDataLoadedEvent last;

        public void onEventMainThread(MapDataLoadedEvent event) {
            last = event;
        }
    }
}
