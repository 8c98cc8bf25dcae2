package com.garsavex.activities.placedetail;

import static com.garsavex.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.gallery.GalleryActivity;
import com.garsavex.activities.placedetail.poi.PoiDescriptionActivity;
import com.garsavex.activities.placedetail.poi.PoiDescriptionItem;
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.models.PlaceList;
import com.garsavex.models.Tour;
import com.garsavex.view.BadgedActionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * A new user opens a place of a guide opened by its free preview: its page, the full description,
 * the next place, the map, the related tour and the photos.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceDetailTest extends PlaceScreens {

    @Test
    public void placePageShowsThePlaceItsFullDescriptionAndSwipesToTheNext() throws Exception {
        PlaceDetailActivityB detail = openPlace("Schönbrunn Palace");
        PoiDetailFragmentB page = page(detail);
        assertTrue(texts(rows(page)).containsAll(Arrays.asList("Schönbrunn Palace", "Palace", "Contact",
                "+43 1 81113 239", "www.schoenbrunn.at", "Opening hours", "Daily 08:30-17:30")));
        RecyclerView photos = detail.findViewById(R.id.header_container).findViewById(R.id.gallery_pager);
        assertEquals(1, photos.getAdapter().getItemCount());

        tap(row(page, PoiDescriptionItem.class));
        PoiDescriptionActivity full = Robolectric.buildActivity(PoiDescriptionActivity.class,
                nextStarted(detail, PoiDescriptionActivity.class)).setup().get();
        View fullPage = full.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(fullPage).stream().anyMatch(t -> t.endsWith("before the tour groups arrive."))));

        ViewPager pager = detail.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        assertTrue(waitFor(() -> "Naschmarkt".equals(String.valueOf(detail.getTitle()))));
        assertTrue(texts(rows(page(detail))).contains("Open-air market with food stalls."));
    }

    @Test
    public void placeOpensOnTheMapAndItsRelatedTourIsBookedAtTheTourUrl() throws Exception {
        PlaceDetailActivityB detail = openPlace("Schönbrunn Palace");
        View fab = detail.findViewById(R.id.place_detail_fab);
        assertTrue(waitFor(() -> fab.getVisibility() == View.VISIBLE));
        fab.performClick();
        assertTrue(waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null));
        Intent map = nextStarted(detail, MapActivity.class);
        assertEquals(Arrays.asList(2002), map.getIntegerArrayListExtra("location_ids"));
        assertEquals(2002, map.getIntExtra("preselected_location_id", 0));

        tap(withVisibleText(row(page(detail), Tour.class), "Palace tour"));
        Intent booking = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, booking.getAction());
        assertEquals("https://example.org/tours/T2", booking.getDataString());
        View sheet = detail.findViewById(R.id.bottom_sheet_container);
        tap(withVisibleText(sheet, "Book"));
        assertEquals("https://example.org/tours/T2", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void placeAddedToADayOfATripFromItsPageShowsTheAddedToTripBadge() throws Exception {
        PlaceDetailActivityB detail = openPlace("Schönbrunn Palace");
        Toolbar bar = detail.findViewById(R.id.app_bar);
        Callable<BadgedActionView> trips = () -> (BadgedActionView) bar.getMenu().findItem(R.id.action_manage_trips).getActionView();
        assertTrue(waitFor(() -> trips.call() != null));
        assertFalse(trips.call().isBadgeShown());

        // The trip sheet lists the days of the user's trip (the guide's download made it).
        tapFirstDay(openTripSheet(detail));
        assertTrue(waitFor(() -> trips.call().isBadgeShown()));
    }

    @Test
    public void placeAddedFromItsTripSheetToASecondTripChosenThereLandsInThatTrip() throws Exception {
        // A second trip, made on the guide's trip planner.
        GuideStartActivity start = openGuideByFreePreview(1001);
        tap(withVisibleText(start.getWindow().getDecorView(), "Trip planner"));
        TripPlannerStartActivity planner = Robolectric.buildActivity(TripPlannerStartActivity.class,
                nextStarted(start, TripPlannerStartActivity.class)).setup().get();
        planner.findViewById(R.id.trip_create).performClick();
        assertTrue(waitFor(() -> shadowOf(planner).getNextStartedActivity() != null));

        // On a place's trip sheet the user chooses the other trip in the trip list and taps its first day.
        Spinner trips = openTripSheet(Screens.openPlace(this, "Schönbrunn Palace"));
        assertTrue(waitFor(() -> trips.getCount() == 2));
        PlaceList chosen = (PlaceList) trips.getItemAtPosition(1);
        trips.getOnItemSelectedListener().onItemSelected(trips, null, 1, 1);
        assertTrue(waitFor(() -> chosen.getName().equals(((PlaceList) trips.getSelectedItem()).getName())));
        tapFirstDay(trips);
        assertTrue(waitFor(() -> TripPlannerDataHelper.getNonSeparatorChildCount(chosen) == 1));
    }

    @Test
    public void galleryShowsThePlacesPhotosWithAuthorAndLicence() throws Exception {
        PlaceDetailActivityB detail = openPlace("Schönbrunn Palace");
        RecyclerView photos = detail.findViewById(R.id.header_container).findViewById(R.id.gallery_pager);
        photos.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        photos.layout(0, 0, 480, 320);
        tap(photos.getChildAt(0));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                nextStarted(detail, GalleryActivity.class)).setup().get();
        assertTrue(waitFor(() -> "Schönbrunn Palace".equals(String.valueOf(gallery.getTitle()))));
        RecyclerView images = gallery.findViewById(R.id.recycler_view);
        assertEquals(1, images.getAdapter().getItemCount());

        assertTrue(shadowOf(gallery).clickMenuItem(R.id.action_copyright));
        assertTrue(waitFor(() -> dialogTexts(gallery).contains("B. Gruber, CC BY-SA 4.0")));
    }
}
