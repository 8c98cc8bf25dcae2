package com.garsavex.activities.placedetail;

import static com.garsavex.Screens.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.ChapterActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB;
import com.garsavex.adapters.RecyclerViewItemPluginAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.network.ApiServerTestBase;
import com.garsavex.network.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/** Opening a place of a guide opened by its free preview, and finding what its page shows. */
abstract class PlaceScreens extends ApiServerTestBase {

    /** Each test starts as a new user: the database helpers an earlier test opened (static) are dropped. */
    @Before
    public void setUpNewUser() {
        DBHelperFactory.removeHelpers();
    }

    /**
     * As when the process ends: the screens a test left open stop listening for events and the
     * events still queued for the main thread are dropped (EventBus lives as long as the JVM), the
     * database helpers are dropped and the next start loads the account and network managers anew.
     */
    @After
    public void endProcess() throws Exception {
        EventBus bus = EventBus.getDefault();
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) get(bus, "typesBySubscriber")).keySet())) {
            if (subscriber instanceof Activity || subscriber instanceof Fragment) {
                bus.unregister(subscriber);
            }
        }
        Object queue = get(get(bus, "mainThreadPoster"), "queue");
        set(queue, "head", null);
        set(queue, "tail", null);
        DBHelperFactory.removeHelpers();
        set(UserAccountManager.getInstance(), "mApplicationContext", null);
        set(UserAccountManager.getInstance(), "mSignedInUser", null);
        set(NetworkManager.getInstance(), "mContext", null);
    }

    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Opens Vienna by its free preview, its chapter of places and there the place with this name. */
    protected PlaceDetailActivityB openPlace(String name) throws Exception {
        GuideStartActivity start = openGuideByFreePreview(1001);
        tap(withVisibleText(start.getWindow().getDecorView(), "Attractions"));
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class,
                nextStarted(start, ChapterActivity.class)).setup().get();
        View places = chapter.getWindow().getDecorView();
        assertTrue(waitFor(() -> withVisibleText(places, name) != null));
        tap(withVisibleText(places, name));
        assertTrue(waitFor(() -> shadowOf(chapter).peekNextStartedActivity() != null));
        PlaceDetailActivityB detail = Robolectric.buildActivity(PlaceDetailActivityB.class,
                nextStarted(chapter, PlaceDetailActivityB.class)).setup().get();
        assertTrue(waitFor(() -> name.equals(String.valueOf(detail.getTitle()))));
        return detail;
    }

    /** The page the place screen shows. */
    static PoiDetailFragmentB page(PlaceDetailActivityB detail) {
        ViewPager pager = detail.findViewById(R.id.view_pager);
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return (PoiDetailFragmentB) page;
    }

    /** The page's list laid out at full length, so that every row is shown. */
    static RecyclerView rows(PoiDetailFragmentB page) {
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    /** The row of the first item of this kind. */
    static View row(PoiDetailFragmentB page, Class<?> kind) {
        RecyclerView list = rows(page);
        RecyclerViewItemPluginAdapter adapter = (RecyclerViewItemPluginAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (kind.isInstance(adapter.getRow(i))) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("No row of " + kind.getSimpleName());
    }

    /** The place's trip sheet, opened by its trips button in the app bar: the sheet's trip list. */
    static Spinner openTripSheet(PlaceDetailActivityB detail) throws Exception {
        Toolbar bar = detail.findViewById(R.id.app_bar);
        assertTrue(waitFor(() -> bar.getMenu().findItem(R.id.action_manage_trips).getActionView() != null));
        bar.getMenu().findItem(R.id.action_manage_trips).getActionView().performClick();
        View sheet = detail.findViewById(R.id.bottom_sheet_container);
        assertTrue(waitFor(() -> sheet.findViewById(R.id.trip_spinner) != null));
        return sheet.findViewById(R.id.trip_spinner);
    }

    /** Taps the first day tile of the trip sheet once it shows the days. */
    static void tapFirstDay(Spinner trips) throws Exception {
        RecyclerView days = ((View) trips.getParent()).findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> days.getAdapter().getItemCount() > 0));
        days.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 480, 800);
        days.getChildAt(0).performClick();
    }

    /** The texts of the dialogs the screen shows. */
    static List<String> dialogTexts(FragmentActivity screen) {
        List<String> shown = new ArrayList<>();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                shown.addAll(texts(dialog.getWindow().getDecorView()));
            }
        }
        return shown;
    }
}
