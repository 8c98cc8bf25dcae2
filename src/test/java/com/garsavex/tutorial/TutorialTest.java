package com.garsavex.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.activities.tripplanner.DayOverviewFragment;
import com.garsavex.activities.tripplanner.SingleFragmentActivity;
import com.garsavex.activities.tripplanner.TripOverviewActivity;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.helpers.SelectionHelper;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The tutorial overlays of a previewed guide show once where the app shows them, and not again:
 * the map's drop-pin hint, the place page's add-to-trip hint, a trip day's add-places hint and,
 * on a day of five places, its optimize hint.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends AppTest {

    private static MaterialShowcaseView overlay(Activity screen) {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the overlay with this message; the user taps its dismiss label. */
    private void dismissShown(Activity screen, int message) throws Exception {
        assertTrue(waitFor(() -> overlay(screen) != null));
        assertTrue(texts(overlay(screen)).contains(context.getString(message)));
        ((ViewGroup) overlay(screen).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(overlay(screen) == null);
    }

    private MapActivity openMap() throws Exception {
        Intent[] map = new Intent[1];
        Thread router = new Thread(() -> {
            List<Intent> routed = new UriPathIntentRouter().routeIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travelguide.example/map/1001")), context);
            map[0] = routed.get(routed.size() - 1);
        });
        router.start();
        assertTrue(waitFor(() -> !router.isAlive()));
        return Robolectric.buildActivity(MapActivity.class, map[0]).setup().get();
    }

    @Test
    public void dropPinTutorialShowsOnceOnTheMap() throws Exception {
        Screens.previewedGuide(this, 1001);

        MapActivity map = openMap();
        dismissShown(map, R.string.tutorial_message_drop_pin);

        MapActivity again = openMap();
        assertFalse(waitFor(WATCH_MILLIS, () -> overlay(again) != null));
    }

    @Test
    public void addToTripTutorialShowsOnTheFirstPlacePageOfTheGuideOnly() throws Exception {
        PlaceDetailActivityB place = Screens.openPlace(this, "Schönbrunn Palace");
        dismissShown(place, R.string.tutorial_message_add_to_trip);

        // The next place of the guide.
        ((ViewPager) place.findViewById(R.id.view_pager)).setCurrentItem(2);
        assertTrue(waitFor(() -> "Naschmarkt".equals(String.valueOf(place.getTitle()))));
        assertFalse(waitFor(WATCH_MILLIS, () -> overlay(place) != null));
    }

    /** The day card of the trip's overview opens the day. */
    private SingleFragmentActivity openDay(TripOverviewActivity overview) throws Exception {
        RecyclerView days = overview.findViewById(R.id.recycler_view);
        days.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 1080, 4000);
        Screens.tap(withVisibleText(days, "Day 1"));
        SingleFragmentActivity day = Robolectric.buildActivity(SingleFragmentActivity.class,
                nextStarted(overview, SingleFragmentActivity.class)).setup().get();
        assertTrue(waitFor(() -> texts(day.getWindow().getDecorView()).contains("Day 1")));
        return day;
    }

    /** The day's FAB menu option with this id (the toolbar may hold an item of the same id). */
    private static View fab(View view, int id) {
        if (view instanceof FloatingActionButton && view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = fab(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tripDayTutorialsShowOnceEach() throws Exception {
        GuideStartActivity start = Screens.previewedGuide(this, 1003);
        Screens.tap(withVisibleText(start.getWindow().getDecorView(), "Trip planner"));
        TripPlannerStartActivity planner = Robolectric.buildActivity(TripPlannerStartActivity.class,
                Screens.nextStartedLater(start)).setup().get();
        planner.findViewById(R.id.trip_create).performClick();
        TripOverviewActivity overview = Robolectric.buildActivity(TripOverviewActivity.class,
                Screens.nextStartedLater(planner)).setup().get();
        assertTrue(waitFor(() -> texts(overview.getWindow().getDecorView()).contains("Day 1")));

        // The new day: how to add places.
        SingleFragmentActivity day = openDay(overview);
        dismissShown(day, R.string.trip_planner_add_places_to_day_tutorial);

        // Five places from the place search.
        fab(day.getWindow().getDecorView(), R.id.action_list).performClick();
        Intent search = Screens.nextStartedLater(day);
        assertEquals(TopLevelGuidePoiSearchActivity.class.getName(), search.getComponent().getClassName());
        SelectionHelper<Integer> selection = SelectionHelper.fromResult(search);
        for (int place : new int[]{2201, 2202, 2211, 2212, 2213}) {
            selection.toggleSelection(place);
        }
        Intent picked = new Intent();
        selection.addToIntent(picked);
        shadowOf(day).receiveResult(search, Activity.RESULT_OK, picked);
        DayOverviewFragment dayPlaces = (DayOverviewFragment) day.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(waitFor(() -> dayPlaces.tripDay.getItems().size() == 5));
        assertFalse(waitFor(WATCH_MILLIS, () -> overlay(day) != null));

        // Opened again: how to optimize the day, and only that.
        SingleFragmentActivity again = openDay(overview);
        dismissShown(again, R.string.trip_planner_optimize_day_tutorial);

        SingleFragmentActivity third = openDay(overview);
        assertFalse(waitFor(WATCH_MILLIS, () -> overlay(third) != null));
    }
}
