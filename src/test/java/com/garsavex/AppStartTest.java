package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.activities.MainActivity;
import com.garsavex.activities.guide.GuideListFragment;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ServerConfig;
import com.garsavex.stubs.apiserver.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Starts the program as a new user does: the manifest's launcher activity under the real AppState,
 * with the app pointed at the replacement API server through its own setting. It prints what the
 * start screen shows (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Launches the manifest's launcher and follows it to the start screen. */
    private static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        UserSharedPreferences.get().setApiRequestServerUrlOverride(server.getBaseUrl());
        // AppState asked for the server config before the setting was made; ask again.
        ServerConfig.refresh();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Runs the main looper until the condition holds or 10 s have passed. */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static Fragment currentPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.MainActivity_ViewPager);
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return (Fragment) page;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static List<String> drawerItems(MainActivity activity) {
        // The drawer fragment's root view is its list; the <fragment> tag gives it its own id.
        ListView list = activity.findViewById(R.id.NavigationDrawer);
        ListAdapter adapter = list.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts(adapter.getView(i, null, list), items);
        }
        return items;
    }

    private static void print(MainActivity activity, String what) {
        System.out.println("== " + what + ": " + activity.getTitle()
                + "\n  page: " + texts(currentPage(activity).getView(), new ArrayList<String>())
                + "\n  drawer: " + drawerItems(activity));
    }

    /** The user's pull-to-refresh gesture on a page. */
    private static void pull(View page) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.guide_list_swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void launcherOpensTheHubWithItsDrawerAndFetchesTheServerConfig() throws Exception {
        MainActivity activity = launch();
        assertTrue(waitFor(() -> AppState.getInstance().getServerConfig() != ServerConfig.EMPTY));
        Fragment hub = currentPage(activity);
        assertTrue(hub instanceof WelcomeAccountFragment);
        String restore = activity.getString(R.string.welcome_section_restore_purchases);
        assertTrue(waitFor(() -> texts(hub.getView(), new ArrayList<String>()).contains(restore)));
        print(activity, "start screen");
        assertTrue(drawerItems(activity).size() > 1);
    }

    @Test
    public void guidesPageChosenByEventShowsTheServerGuideList() throws Exception {
        MainActivity activity = launch();
        Fragment hub = currentPage(activity);
        EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = currentPage(activity);
        assertNotSame(hub, page);
        assertTrue(page instanceof GuideListFragment);

        pull(page.getView());
        assertTrue(waitFor(() -> texts(page.getView(), new ArrayList<String>()).contains("Vienna")));
        print(activity, "guides page");
    }
}
