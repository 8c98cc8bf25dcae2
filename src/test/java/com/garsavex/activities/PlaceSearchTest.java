package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.models.Guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Place search in a guide opened by its free preview: the guide start's search action finds the
 * guide's places by name; as a picker (the trip planner's add-places intent) it returns the
 * places picked.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest extends AppTest {

    private static <T extends View> T find(View view, Class<T> type, int id) {
        if (type.isInstance(view) && (id == 0 || view.getId() == id) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The card of the place shown with the name. */
    private static View card(View screen, String name) {
        RecyclerView grid = find(screen, RecyclerView.class, R.id.ssc_recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("No card of " + name);
    }

    @Test
    public void guideSearchActionFindsPlacesByNameAndATapOpensThePlace() throws Exception {
        GuideStartActivity start = Screens.previewedGuide(this, 1003);
        shadowOf(start).clickMenuItem(R.id.action_search);
        TopLevelGuidePoiSearchActivity search = Robolectric.buildActivity(TopLevelGuidePoiSearchActivity.class,
                nextStarted(start, TopLevelGuidePoiSearchActivity.class)).setup().get();
        View screen = search.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(screen).containsAll(Arrays.asList("Colosseum", "Pantheon"))));

        find(screen, SearchView.class, 0).setQuery("pan", false);
        assertTrue(waitFor(() -> !texts(screen).contains("Colosseum")));
        assertTrue(texts(screen).contains("Pantheon"));

        card(screen, "Pantheon").findViewById(R.id.primary_tap_detector).performClick();
        assertTrue(waitFor(() -> shadowOf(search).peekNextStartedActivity() != null));
        nextStarted(search, PlaceDetailActivityB.class);
    }

    @Test
    public void asAPickerItReturnsThePlacesPickedWithThoseGivenBefore() throws Exception {
        GuideStartActivity start = Screens.previewedGuide(this, 1003);
        Guide guide = ((SscFragment) start.getSupportFragmentManager()
                .findFragmentById(R.id.GuideStartActivity_FragmentContainer)).getGuide();
        // As the trip planner's add-places opens it: the places of the day preselected.
        Intent intent = TopLevelGuidePoiSearchActivity.newIntent(guide, guide.getSscEquivalent(), "/1003/", null,
                null, null, null, null, start);
        new SelectionHelper<>(SelectionHelper.SELECTION_MODE_CONSERVATIVE_MULTIPLE, new LinkedHashSet<>(Arrays.asList(2201)), "").addToIntent(intent);
        TopLevelGuidePoiSearchActivity search = Robolectric.buildActivity(TopLevelGuidePoiSearchActivity.class, intent).setup().get();
        View screen = search.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(screen).containsAll(Arrays.asList("Colosseum", "Pantheon"))));

        find(screen, SearchView.class, 0).setQuery("pan", false);
        assertTrue(waitFor(() -> !texts(screen).contains("Colosseum")));
        card(screen, "Pantheon").findViewById(R.id.SscPoiItem_Selection).performClick();
        shadowOf(search).clickMenuItem(R.id.action_save);

        ShadowActivity shadow = shadowOf(search);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        SelectionHelper<Integer> picked = SelectionHelper.fromResult(shadow.getResultIntent());
        assertEquals(new LinkedHashSet<>(Arrays.asList(2201, 2202)), picked.selected);
        assertEquals(new LinkedHashSet<>(Arrays.asList(2202)), picked.getNewlySelected());
    }
}
