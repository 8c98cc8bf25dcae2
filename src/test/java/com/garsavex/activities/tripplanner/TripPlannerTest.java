package com.garsavex.activities.tripplanner;

import static com.garsavex.activities.tripplanner.TripScreens.laidOut;
import static com.garsavex.activities.tripplanner.TripScreens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.map.MapScreens;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.ApiServerTestBase;
import com.garsavex.network.api.SyncTripsRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The trip planner of an opened guide as a user runs it: the guide's trips, a trip's overview and
 * editor, a day's places (added from the place search and the map picker, reordered, removed), its
 * home base with the booking offer of a hotel, optimizing a day on the replacement server and
 * undoing it, and the sync of the trips.
 */
@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest extends ApiServerTestBase {
    private static final String STEPHANSDOM = "St. Stephen's Cathedral";
    private static final String SCHOENBRUNN = "Schönbrunn Palace";
    private static final String NASCHMARKT = "Naschmarkt";
    private static final String HOTEL = "Hotel Praterstern";

    private GuideStartActivity guideStart;
    private Guide guide;

    @Before
    public void openGuide() throws Exception {
        if (UserAccountManager.getInstance().getSignedInUserId() != 0) {
            UserAccountManager.getInstance().signOut();
        }
        DBHelperFactory.removeHelpers();
        guideStart = openGuideByFreePreview(1001);
        guide = DataController.getInstance().getCurrentGuide();
    }

    /** The next test class starts as a new user too: signed out, no guide downloaded. */
    @After
    public void forgetUser() throws Exception {
        if (UserAccountManager.getInstance().getSignedInUserId() != 0) {
            UserAccountManager.getInstance().signOut();
        }
        DBHelperFactory.removeHelpers();
        Field guides = GuideManager.class.getDeclaredField("mCurrentGuideList");
        guides.setAccessible(true);
        Method empty = GuideManager.class.getDeclaredMethod("newEmptyGuideList", long.class);
        empty.setAccessible(true);
        guides.set(GuideManager.getInstance(), empty.invoke(null, 0L));
    }

    /** The guide start's trip planner card. */
    private ActivityController<TripPlannerStartActivity> openPlanner() throws Exception {
        TripScreens.tap(guideStart.getWindow().getDecorView(), "Trip planner");
        return Robolectric.buildActivity(TripPlannerStartActivity.class, started(guideStart, TripPlannerStartActivity.class)).setup();
    }

    /**
     * The next intent of the given screen that the activity started, past any that the guide's
     * opening started late (Robolectric keeps one queue of started activities for the app).
     */
    private static Intent started(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(expected.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** New trip on the planner: its overview opens. */
    private ActivityController<TripOverviewActivity> createTrip(TripPlannerStartActivity start) throws Exception {
        start.findViewById(R.id.trip_create).performClick();
        ActivityController<TripOverviewActivity> overview = Robolectric.buildActivity(TripOverviewActivity.class,
                started(start, TripOverviewActivity.class)).setup();
        waitFor(() -> texts(overview.get().getWindow().getDecorView()).contains("Day 1"));
        assertTrue(texts(overview.get().getWindow().getDecorView()).toString(), texts(overview.get().getWindow().getDecorView()).contains("Day 1"));
        return overview;
    }

    /** A day card of the overview opens the day. */
    private ActivityController<SingleFragmentActivity> openDay(TripOverviewActivity overview, int day) throws Exception {
        laidOut((RecyclerView) overview.findViewById(R.id.recycler_view));
        View title = views(overview.findViewById(R.id.recycler_view), R.id.trip_day_title).get(day - 1);
        while (!(title.getParent() instanceof RecyclerView)) {
            title = (View) title.getParent();
        }
        title.performClick();
        ActivityController<SingleFragmentActivity> controller = Robolectric.buildActivity(SingleFragmentActivity.class,
                nextStarted(overview, SingleFragmentActivity.class)).setup();
        waitUntil(() -> texts(controller.get().getWindow().getDecorView()).contains("Day " + day));
        return controller;
    }

    private static DayOverviewFragment fragment(SingleFragmentActivity day) {
        return (DayOverviewFragment) day.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The names on the day's place cards, in order. */
    private static List<String> places(SingleFragmentActivity day) {
        List<String> names = new ArrayList<>();
        for (View name : views(laidOut((RecyclerView) day.findViewById(R.id.recycler_view)), R.id.trip_place_name)) {
            names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    private static void waitForPlaces(SingleFragmentActivity day, String... names) throws Exception {
        waitFor(() -> places(day).equals(Arrays.asList(names)));
        assertEquals(Arrays.asList(names), places(day));
    }

    /** The FAB menu's "add from list": the place search opens, the user picks the places there. */
    private void addFromSearch(SingleFragmentActivity day, String... names) throws Exception {
        fabOption(day, R.id.action_list).performClick();
        pickInSearch(day, names);
    }

    /**
     * The place search the day opened: for each place the user types its name and ticks its card,
     * then saves; the day receives the search's result.
     */
    private static void pickInSearch(SingleFragmentActivity day, String... names) throws Exception {
        waitUntil(() -> shadowOf(day).peekNextStartedActivity() != null);
        Intent intent = nextStarted(day, TopLevelGuidePoiSearchActivity.class);
        TopLevelGuidePoiSearchActivity search = Robolectric.buildActivity(TopLevelGuidePoiSearchActivity.class, intent).setup().get();
        View screen = search.getWindow().getDecorView();
        for (String name : names) {
            for (View view : views(screen, View.NO_ID - 1)) {
                if (view instanceof SearchView) {
                    ((SearchView) view).setQuery(name, false);
                }
            }
            waitUntil(() -> tick(screen, name) != null);
            tick(screen, name).performClick();
            waitUntil(() -> tick(screen, name) != null && tick(screen, name).isChecked());
        }
        shadowOf(search).clickMenuItem(R.id.action_save);
        shadowOf(day).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /** The selection box of the place's card in the search's results, once the card is laid out. */
    private static CheckBox tick(View screen, String name) {
        for (View grid : views(screen, R.id.ssc_recycler_view)) {
            for (int i = 0; grid.isShown() && i < ((RecyclerView) grid).getChildCount(); i++) {
                View card = ((RecyclerView) grid).getChildAt(i);
                if (((RecyclerView) grid).getChildViewHolder(card).getAdapterPosition() != RecyclerView.NO_POSITION && texts(card).contains(name)) {
                    return card.findViewById(R.id.SscPoiItem_Selection);
                }
            }
        }
        return null;
    }

    /**
     * The map the day opened as a picker: the user taps the place's pin, chooses it in the preview
     * and saves; the day receives the map's result.
     */
    private static void pickOnMap(SingleFragmentActivity day, double latitude, double longitude, String name) throws Exception {
        waitUntil(() -> shadowOf(day).peekNextStartedActivity() != null);
        Intent intent = nextStarted(day, MapActivity.class);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> MapScreens.mapView(map) != null && MapScreens.mapView(map).getMapCenter().getLatitude() > 48));
        MapScreens.tapMapAt(MapScreens.mapView(map), latitude, longitude);
        assertTrue(waitFor(() -> texts(map.findViewById(R.id.MapActivity__Preview)).contains(name)));
        map.findViewById(R.id.Fab_Select).performClick();
        shadowOf(map).clickMenuItem(R.id.action_save);
        shadowOf(day).receiveResult(intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    /** An option of the day's FAB menu (the toolbar may hold an item of the same id). */
    private static View fabOption(SingleFragmentActivity day, int id) {
        for (View view : views(day.getWindow().getDecorView(), id)) {
            if (view instanceof FloatingActionButton) {
                return view;
            }
        }
        throw new AssertionError("no FAB option " + id);
    }

    /** The dialog the day screen shows. */
    private static AlertDialog dialog(SingleFragmentActivity day) {
        AlertDialog dialog = null;
        for (Fragment shown : day.getSupportFragmentManager().getFragments()) {
            if (shown instanceof DialogFragment && ((DialogFragment) shown).getDialog() != null) {
                dialog = (AlertDialog) ((DialogFragment) shown).getDialog();
            }
        }
        return dialog;
    }

    @Test
    public void tripIsCreatedRenamedGivenADayAndDeleted() throws Exception {
        ActivityController<TripPlannerStartActivity> start = openPlanner();
        ActivityController<TripOverviewActivity> overview = createTrip(start.get());
        assertEquals("Trip 1", overview.get().getTitle().toString());

        // The day's date opens the trip editor: a new name and a second day.
        ActivityController<SingleFragmentActivity> day = openDay(overview.get(), 1);
        EditTripActivity edit = openEditor(day.get());
        ((EditText) edit.findViewById(R.id.trip_name)).setText("Vienna weekend");
        addDayAndSave(edit);

        overview.pause().resume();
        waitUntil(() -> texts(overview.get().getWindow().getDecorView()).contains("Day 2"));
        assertEquals("Vienna weekend", overview.get().getTitle().toString());

        // Deleted in the editor: the overview closes, the planner no longer lists it.
        deleteInEditor(day.get(), overview.get());
        overview.pause().resume();
        waitUntil(overview.get()::isFinishing);
        start.pause().resume();
        waitFor(WATCH_MILLIS, () -> false);
        assertFalse(texts(start.get().getWindow().getDecorView()).toString(), texts(start.get().getWindow().getDecorView()).contains("Vienna weekend"));
    }

    /** The day's date opens the trip editor. */
    private static EditTripActivity openEditor(SingleFragmentActivity day) throws Exception {
        views(laidOut((RecyclerView) day.findViewById(R.id.recycler_view)), R.id.trip_day_date).get(0).performClick();
        EditTripActivity edit = Robolectric.buildActivity(EditTripActivity.class, nextStarted(day, EditTripActivity.class)).setup().get();
        waitUntil(() -> texts(edit.getWindow().getDecorView()).contains("1 day"));
        return edit;
    }

    /** The trip of the day, "Trip 1", deleted in the trip editor. */
    private static void deleteInEditor(SingleFragmentActivity day, TripOverviewActivity overview) throws Exception {
        EditTripActivity delete = Robolectric.buildActivity(EditTripActivity.class, EditTripActivity.newIntent(
                fragment(day).placeList, "Trip 1", overview)).setup().get();
        delete.findViewById(R.id.trip_delete).performClick();
        waitUntil(delete::isFinishing);
    }

    /** The editor's second day, then Save. */
    private static void addDayAndSave(EditTripActivity edit) throws Exception {
        edit.findViewById(R.id.trip_add_day).performClick();
        waitUntil(() -> texts(edit.getWindow().getDecorView()).contains("2 days"));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitUntil(edit::isFinishing);
    }

    @Test
    public void startDatePickedAndThenADayAddedIsSavedAndShownOnTheOverview() throws Exception {
        // The trip's second day starts after the clocks go back (Vienna, October 26, 2025).
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        try {
            ActivityController<TripOverviewActivity> overview = createTrip(openPlanner().get());
            EditTripActivity edit = openEditor(openDay(overview.get(), 1).get());
            edit.findViewById(R.id.trip_start_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2025, Calendar.OCTOBER, 26);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            addDayAndSave(edit);

            overview.pause().resume();
            waitFor(() -> texts(overview.get().getWindow().getDecorView()).contains("Oct 26, 2025 – Oct 27, 2025"));
            List<String> shown = texts(overview.get().getWindow().getDecorView());
            assertTrue(shown.toString(), shown.contains("Oct 26, 2025 – Oct 27, 2025") && shown.contains("Oct 27, 2025"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dayPlacesAreAddedFromSearchAndMapReorderedRemovedAndShownOnTheMap() throws Exception {
        ActivityController<SingleFragmentActivity> controller = openDay(createTrip(openPlanner().get()).get(), 1);
        SingleFragmentActivity day = controller.get();

        addFromSearch(day, STEPHANSDOM, SCHOENBRUNN);
        waitForPlaces(day, STEPHANSDOM, SCHOENBRUNN);
        fabOption(day, R.id.action_map).performClick();
        pickOnMap(day, 48.1986, 16.3630, NASCHMARKT);
        waitForPlaces(day, STEPHANSDOM, SCHOENBRUNN, NASCHMARKT);

        // Naschmarkt dragged to the top.
        RecyclerView list = day.findViewById(R.id.recycler_view);
        List<RecyclerView.ViewHolder> cards = placeCards(list);
        ItemTouchHelper.Callback drag = touchCallback(list);
        drag.onSelectedChanged(cards.get(2), ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(list, cards.get(2), cards.get(0));
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        waitFor(WATCH_MILLIS, () -> false);
        controller.pause().resume();
        waitForPlaces(day, NASCHMARKT, STEPHANSDOM, SCHOENBRUNN);

        // Removed by its card's options.
        remove(placeCards(list).get(1));
        waitForPlaces(day, NASCHMARKT, SCHOENBRUNN);

        // The day on the map.
        shadowOf(day).clickMenuItem(R.id.action_map);
        Intent map = nextStarted(day, MapActivity.class);
        assertTrue(String.valueOf(map.getExtras().get("key_place_filter_options")),
                String.valueOf(map.getExtras().get("key_place_filter_options")).contains(fragment(day).tripDay.getSeparator().getPlaceListToPlaceListItemId().toString()));
    }

    /** The place cards of a day, in order. */
    private static List<RecyclerView.ViewHolder> placeCards(RecyclerView list) {
        laidOut(list);
        List<RecyclerView.ViewHolder> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.findViewHolderForAdapterPosition(i) instanceof TripPlaceCardPlugin.TripPlaceCardHolder) {
                cards.add(list.findViewHolderForAdapterPosition(i));
            }
        }
        return cards;
    }

    /** A place card's options: remove. */
    private static void remove(RecyclerView.ViewHolder card) {
        card.itemView.findViewById(R.id.trip_place_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = menu instanceof ListView ? (ListView) menu : (ListView) ((ViewGroup) menu).getChildAt(0);
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no drag helper");
    }

    @Test
    public void homeBaseIsSetFromTheHotelSearchWithItsBookingOfferAndFromTheMapAndCleared() throws Exception {
        SingleFragmentActivity day = openDay(createTrip(openPlanner().get()).get(), 1).get();
        addFromSearch(day, STEPHANSDOM, SCHOENBRUNN);
        waitForPlaces(day, STEPHANSDOM, SCHOENBRUNN);

        // The day header's home base: a hotel from the hotel search ...
        homeBase(day).performClick();
        waitFor(WATCH_MILLIS, () -> false);
        dialog(day).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickInSearch(day, HOTEL);
        waitFor(() -> homeBase(day).getText().toString().equals(HOTEL));
        assertEquals(HOTEL, homeBase(day).getText().toString());
        waitForPlaces(day, HOTEL, STEPHANSDOM, SCHOENBRUNN);

        // ... with the server's offer to book it: "Book now" opens the booking page the server serves.
        waitUntil(() -> dialog(day) != null && texts(dialog(day).getWindow().getDecorView()).contains("Would you like to book " + HOTEL + "?"));
        dialog(day).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(day).peekNextStartedActivity() != null);
        Intent booking = shadowOf(day).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, booking.getAction());
        assertEquals("http://localhost:8080/api/book_accommodation/2004?label=garsavex_app_home_base_guide_1001", booking.getDataString());
        try (Scanner page = new Scanner(new URL(booking.getDataString()).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>" + HOTEL + "</h1>"));
        }

        // ... or a place on the map, which replaces it.
        homeBase(day).performClick();
        waitFor(WATCH_MILLIS, () -> false);
        dialog(day).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pickOnMap(day, 48.2085, 16.3731, STEPHANSDOM);
        waitFor(() -> homeBase(day).getText().toString().equals(STEPHANSDOM));
        assertEquals(STEPHANSDOM, homeBase(day).getText().toString());

        // Removing the home base's card clears it.
        remove(placeCards((RecyclerView) day.findViewById(R.id.recycler_view)).get(0));
        waitFor(() -> homeBase(day).getText().toString().equals("Set home base"));
        assertEquals("Set home base", homeBase(day).getText().toString());
    }

    private static TextView homeBase(SingleFragmentActivity day) {
        return (TextView) views(laidOut((RecyclerView) day.findViewById(R.id.recycler_view)), R.id.trip_day_home_base).get(0);
    }

    @Test
    public void placeAddedFromItsPageJoinsTheTripsDayAndCountsAsAddedToATrip() throws Exception {
        // The guide's download made the user's first trip.
        ActivityController<TripPlannerStartActivity> start = openPlanner();
        waitUntil(() -> texts(start.get().getWindow().getDecorView()).contains("My trip to Vienna (0 places)"));
        PlaceList trip = TripPlannerDataHelper.getAllPlaceLists(guide.getGuideId(), 0).get(0);
        ServerSideChapter page = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao()
                .findServerSideChapter(guide.getGuideId(), 0, Language.en, 2001);
        assertEquals(0, TripPlannerDataHelper.determineAddedToTripCount(2001, guide.getGuideId(), 0));

        new AddItemToPlaceListTask(page, trip).execute();
        waitUntil(() -> TripPlannerDataHelper.determineAddedToTripCount(2001, guide.getGuideId(), 0) == 1);
        start.pause().resume();
        waitUntil(() -> texts(start.get().getWindow().getDecorView()).contains("My trip to Vienna (1 place)"));

        TripScreens.tap(start.get().getWindow().getDecorView(), "My trip to Vienna (1 place)");
        ActivityController<TripOverviewActivity> overview = Robolectric.buildActivity(TripOverviewActivity.class,
                nextStarted(start.get(), TripOverviewActivity.class)).setup();
        waitUntil(() -> texts(overview.get().getWindow().getDecorView()).contains("Day 1"));
        waitForPlaces(openDay(overview.get(), 1).get(), STEPHANSDOM);
    }

    @Test
    public void tripOpenedFromThePlannerIsListedUnderTheHubsRecentTripsUntilDeleted() throws Exception {
        ActivityController<TripPlannerStartActivity> start = openPlanner();
        waitUntil(() -> texts(start.get().getWindow().getDecorView()).contains("My trip to Vienna (0 places)"));
        TripScreens.tap(start.get().getWindow().getDecorView(), "My trip to Vienna (0 places)");
        nextStarted(start.get(), TripOverviewActivity.class);
        // A second trip, created (and so opened) in the planner, then deleted in its editor.
        ActivityController<TripOverviewActivity> overview = createTrip(start.get());
        deleteInEditor(openDay(overview.get(), 1).get(), overview.get());

        // The hub, the start screen's first page, lists the trips together: the opened one, not the deleted one.
        RecyclerView hub = ((ViewGroup) launch().get().findViewById(R.id.MainActivity_ViewPager)).getChildAt(0).findViewById(R.id.recycler_view);
        List<String> recent = Arrays.asList(guideStart.getString(R.string.welcome_section_recent_trips), "My trip to Vienna");
        assertTrue(waitFor(() -> texts(laidOut(hub)).containsAll(recent)));
        assertFalse(texts(laidOut(hub)).contains("Trip 1"));
    }

    @Test
    public void optimizeSignsTheNewUserInOrdersTheDayByPositionAndUndoRestoresIt() throws Exception {
        assertTrue(signIn("optimizer@example.com", "secret-pass1").isApiStatusOK());
        SingleFragmentActivity day = openDay(createTrip(openPlanner().get()).get(), 1).get();
        addFromSearch(day, SCHOENBRUNN, STEPHANSDOM, NASCHMARKT);
        waitForPlaces(day, SCHOENBRUNN, STEPHANSDOM, NASCHMARKT);

        // Not signed in: the account intro opens, its sign-in screen signs the user in.
        shadowOf(day).clickMenuItem(R.id.action_optimize);
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class, nextStarted(day, AccountActivity.class)).setup();
        account.get().findViewById(R.id.account_sign_in_button).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted(account.get(), SignInActivity.class)).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText("optimizer@example.com");
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("secret-pass1");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(signIn::isFinishing);
        long userId = UserAccountManager.getInstance().getSignedInUserId();
        assertTrue(userId != 0);
        // The trip made while signed out now belongs to the user.
        waitUntil(() -> !TripPlannerDataHelper.getAllPlaceLists(guide.getGuideId(), userId).isEmpty());

        // Back on the day, the optimization runs: Schönbrunn, then the nearest place, Naschmarkt.
        fragment(day).onPause();
        fragment(day).onResume();
        waitForPlaces(day, SCHOENBRUNN, NASCHMARKT, STEPHANSDOM);

        // Undo on the snackbar: the order before.
        waitUntil(() -> !views(day.getWindow().getDecorView(), android.support.design.R.id.snackbar_action).isEmpty());
        views(day.getWindow().getDecorView(), android.support.design.R.id.snackbar_action).get(0).performClick();
        waitForPlaces(day, SCHOENBRUNN, STEPHANSDOM, NASCHMARKT);
    }

    @Test
    public void syncSendsTheTripsAndBringsTheServersTrips() throws Exception {
        assertTrue(signIn("syncer@example.com", "secret-pass1").isApiStatusOK());
        TripScreens.signIn("syncer@example.com", "secret-pass1");
        long userId = UserAccountManager.getInstance().getSignedInUserId();
        ActivityController<TripPlannerStartActivity> start = openPlanner();
        ActivityController<TripOverviewActivity> overview = createTrip(start.get());
        SingleFragmentActivity day = openDay(overview.get(), 1).get();
        addFromSearch(day, STEPHANSDOM);
        waitForPlaces(day, STEPHANSDOM);

        // Pull to refresh on the day: the trip goes to the server.
        SwipeRefreshLayout pull = day.findViewById(R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitUntil(() -> !pull.isRefreshing());
        assertTrue(TripPlannerDataHelper.getUnsyncedPlaceListIds(guide.getGuideId(), userId).isEmpty());

        // Another device of the user makes a trip on the server.
        PlaceList elsewhere = new PlaceList();
        elsewhere.setPlaceListId(UUID.randomUUID());
        elsewhere.setType(PlaceListType.STANDARD_LIST);
        elsewhere.setName("Made on the tablet");
        elsewhere.setColor(0xff3366cc);
        elsewhere.setGuideId(guide.getGuideId());
        elsewhere.setUserId(userId);
        elsewhere.setLanguage(Language.en);
        elsewhere.setSequence(9);
        elsewhere.setModifiedDate(new Date());
        assertTrue(execute(new SyncTripsRequest(Collections.singletonList(elsewhere), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), 0, false, context, Language.en)).isApiStatusOK());

        // This device forgets its trips; the next sync brings both from the server.
        TripPlannerDataHelper.clearAllTripPlannerData();
        TripPlannerDataHelper.resetAllTripsLastSyncedSeconds();
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false));
        start.pause().resume();
        waitUntil(() -> texts(start.get().getWindow().getDecorView()).containsAll(
                Arrays.asList("Trip 1 (1 place)", "Made on the tablet (0 places)")));
    }
}
