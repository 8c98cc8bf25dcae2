package com.garsavex.activities;

import static com.garsavex.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.activities.fragments.TourWebViewFragment;
import com.garsavex.activities.fragments.ToursFilteringFragment;
import com.garsavex.activities.tripplanner.SingleFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The guided tours of a guide opened by its free preview: its tours chapter lists the tours that
 * have not expired, and a tour opens its page, served by the replacement server, in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ToursTest extends AppTest {

    @Test
    public void toursChapterListsTheToursNotExpiredAndATourOpensItsPage() throws Exception {
        GuideStartActivity start = openGuideByFreePreview(1003);
        RecyclerView chapters = start.findViewById(R.id.ssc_recycler_view);
        chapters.scrollToPosition(chapters.getAdapter().getItemCount() - 1);
        assertTrue(waitFor(() -> withVisibleText(chapters, "Guided tours") != null));
        tap(withVisibleText(chapters, "Guided tours"));

        ChapterActivity tours = Robolectric.buildActivity(ChapterActivity.class, nextStarted(start, ChapterActivity.class)).setup().get();
        assertTrue(tours.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ToursFilteringFragment);
        View list = tours.findViewById(R.id.ssc_recycler_view);
        assertTrue(waitFor(() -> withVisibleText(list, "Ancient Rome") != null));
        assertTrue(texts(list).contains("€45.00"));
        assertNull(withVisibleText(list, "Vatican at dawn"));

        tap(withVisibleText(list, "Ancient Rome"));
        SingleFragmentActivity page = Robolectric.buildActivity(SingleFragmentActivity.class,
                nextStarted(tours, SingleFragmentActivity.class)).setup().get();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TourWebViewFragment);
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("http://localhost:" + SERVER_PORT + "/api/en/tour/T3", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Ancient Rome</h1>"));
        }
    }
}
