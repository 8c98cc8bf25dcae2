package com.garsavex;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garsavex.activities.MainActivity;
import com.garsavex.activities.guide.GuideListFragment;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.network.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Starts the program as a new user does: the manifest's launcher activity under the real AppState,
 * which reaches the replacement API server at the address of its own api_request_server_url
 * resource. It prints what the start screen shows (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    private static Fragment currentPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.MainActivity_ViewPager);
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return (Fragment) page;
    }

    private static List<String> drawerItems(MainActivity activity) {
        // The drawer fragment's root view is its list; the <fragment> tag gives it its own id.
        ListView list = activity.findViewById(R.id.NavigationDrawer);
        ListAdapter adapter = list.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.addAll(texts(adapter.getView(i, null, list)));
        }
        return items;
    }

    private static void print(MainActivity activity, String what) {
        System.out.println("== " + what + ": " + activity.getTitle()
                + "\n  page: " + texts(currentPage(activity).getView())
                + "\n  drawer: " + drawerItems(activity));
    }

    @Test
    public void launcherOpensTheHubWithItsDrawerAndTheServerGuidesFromTheFirstFetch() throws Exception {
        MainActivity activity = launch().get();
        assertTrue(waitFor(() -> AppState.getInstance().getServerConfig() != ServerConfig.EMPTY));
        Fragment hub = currentPage(activity);
        assertTrue(hub instanceof WelcomeAccountFragment);
        String popular = activity.getString(R.string.welcome_section_popular_guides);
        assertTrue(waitFor(() -> texts(hub.getView()).containsAll(Arrays.asList(popular, "Vienna"))));
        print(activity, "start screen");
        assertTrue(drawerItems(activity).size() > 1);
    }

    @Test
    public void hubStillShowsTheServerGuidesAfterTheUserVisitedTheThirdPage() throws Exception {
        MainActivity activity = launch().get();
        ViewPager pager = activity.findViewById(R.id.MainActivity_ViewPager);
        View tabs = activity.findViewById(R.id.MainActivity_Tabs);
        assertTrue(waitFor(() -> texts(currentPage(activity).getView()).contains("Vienna")));
        // A tab's text sits in its tab view, which selects the tab when tapped.
        ((View) withVisibleText(tabs, pager.getAdapter().getPageTitle(2).toString()).getParent()).performClick();
        // A device draws frames until the pager's scroll to the page ends (computeScroll); Robolectric draws none.
        for (int frame = 0; frame < 100; frame++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        ((View) withVisibleText(tabs, pager.getAdapter().getPageTitle(0).toString()).getParent()).performClick();
        assertTrue(waitFor(() -> currentPage(activity) instanceof WelcomeAccountFragment && texts(currentPage(activity).getView()).contains("Vienna")));
    }

    @Test
    public void guidesPageChosenByEventShowsTheServerGuideList() throws Exception {
        MainActivity activity = launch().get();
        Fragment hub = currentPage(activity);
        EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = currentPage(activity);
        assertNotSame(hub, page);
        assertTrue(page instanceof GuideListFragment);
        assertTrue(waitFor(() -> texts(page.getView()).contains("Vienna")));
        print(activity, "guides page");
    }
}
