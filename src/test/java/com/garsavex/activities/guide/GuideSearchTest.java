package com.garsavex.activities.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Guide search as a new user reaches it: the start screen's Unlimited banner, its purchase
 * screen, the single guide card there. Typing part of a city lists the server's matching guides
 * and a tap opens the guide as the guide list does (its purchase screen, for a guide not held).
 * A blank query shows the app's empty message.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideSearchTest extends AppTest {

    /** Taps the view that shows the text: the nearest that listens, an ancestor or its card's tap area. */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                View area = v.findViewById(R.id.primary_tap_detector);
                if (v.hasOnClickListeners() || area != null && area.hasOnClickListeners()) {
                    return (v.hasOnClickListeners() ? v : area).performClick();
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private SearchGuidesActivity openSearch() throws Exception {
        MainActivity main = launch().get();
        // The hub's Unlimited banner, below the guides the user may hold already.
        RecyclerView hub = main.findViewById(R.id.MainActivity_ViewPager).findViewById(R.id.recycler_view);
        int[] position = {0};
        assertTrue(waitFor(() -> {
            int count = hub.getAdapter() == null ? 0 : hub.getAdapter().getItemCount();
            if (count > 0) {
                hub.scrollToPosition(position[0]++ % count);
            }
            return texts(hub).contains(main.getString(R.string.welcome_unlimited_banner_text));
        }));
        assertTrue(tap(hub, main.getString(R.string.welcome_unlimited_banner_text)));
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, nextStarted(main, PurchaseActivity.class)).setup().get();
        assertTrue(waitFor(() -> purchase.findViewById(R.id.single_guide_card) != null));
        purchase.findViewById(R.id.single_guide_card).performClick();
        return Robolectric.buildActivity(SearchGuidesActivity.class, nextStarted(purchase, SearchGuidesActivity.class)).setup().get();
    }

    @Test
    public void partOfACityListsTheMatchingServerGuidesAndATapOpensTheGuide() throws Exception {
        SearchGuidesActivity search = openSearch();
        ((EditText) search.findViewById(R.id.search_guides_query)).setText("isb");
        ListView list = search.findViewById(R.id.search_guides_list);
        shadowOf(list).populateItems();
        assertEquals(Collections.singletonList("Lisbon"), texts(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        GuideDataModel lisbon = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(1002);
        // Held already when an earlier test of this run opened it.
        nextStarted(search, lisbon.isDownloaded() ? GuideStartActivity.class : PurchaseActivity.class);
    }

    @Test
    public void emptyQueryShowsTheEmptyState() throws Exception {
        SearchGuidesActivity search = openSearch();
        ListView list = search.findViewById(R.id.search_guides_list);
        ((EditText) search.findViewById(R.id.search_guides_query)).setText("vie");
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.search_guides_query)).setText("  ");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(Collections.singletonList(search.getString(R.string.results_empty_default_message)),
                texts(search.findViewById(R.id.search_guides_empty)));
    }
}
