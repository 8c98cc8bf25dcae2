package com.garsavex.activities.account;

import static com.garsavex.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.ChapterActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.StorageManager;
import com.garsavex.models.Language;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.CheckSessionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-in user on the start screen: the hub shows them and their devices and refreshes their
 * data; the session outlives a restart of the app, unless the device was deactivated elsewhere;
 * signing out clears the hub and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest extends AccountTestBase {
    private static final String PASSWORD = "secret-pass1";

    /** Signs in as the sign-in screen does. */
    private void signInAsTheScreenDoes(String email) {
        assertNotNull(UserAccountManager.getInstance().signIn(new GarsavexIdentityProvider(PASSWORD), email, null, null,
                true, true, null, Language.en));
    }

    /**
     * A first start of the app in which the user signs in; the app is closed then, its background
     * work ended. Returns the launcher's intent.
     */
    private Intent startSignedInAndClose(String email) throws Exception {
        assertTrue(signIn(email, PASSWORD).isApiStatusOK());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<Main> firstStart = Robolectric.buildActivity(Main.class, launcher).setup();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, nextStarted(firstStart.get(), MainActivity.class)).setup();
        waitUntil(() -> AppState.getInstance().getServerConfig() != ServerConfig.EMPTY);
        AccountFlow.settle();
        signInAsTheScreenDoes(email);
        firstStart.pause().stop().destroy();
        first.pause().stop().destroy();
        AccountFlow.settle();
        return launcher;
    }

    private static View drawerHeader(MainActivity main) {
        ListView drawer = main.findViewById(R.id.NavigationDrawer);
        return drawer.findViewById(R.id.NavigationDrawerAccountHeader);
    }

    private static List<String> hubTexts(MainActivity main) {
        return texts(AccountFlow.page(main).getView());
    }

    /** What the hub shows, its list laid out at full length. */
    private static List<String> fullHubTexts(MainActivity main) {
        RecyclerView list = AccountFlow.page(main).getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return texts(list);
    }

    /** The mark on the hub's card of the guide that tells the user's own guide. */
    private static View ownedMarker(MainActivity main, String guide) {
        View card = withText(AccountFlow.page(main).getView(), guide);
        while (card.findViewById(R.id.guide_card_owned_marker) == null) {
            card = (View) card.getParent();
        }
        return card.findViewById(R.id.guide_card_owned_marker);
    }

    @Test
    public void hubShowsTheUserAndTheirDevicesAndPullingRefreshesTheUserData() throws Exception {
        String email = "hub.user@example.com";
        assertTrue(signIn(email, PASSWORD).isApiStatusOK());
        String tablet = AccountFlow.signInElsewhere(email, PASSWORD, "tablet-1");
        signInAsTheScreenDoes(email);

        MainActivity main = launch().get();
        String popular = main.getString(R.string.welcome_section_popular_guides);
        waitUntil(() -> hubTexts(main).containsAll(Arrays.asList("hub.user", email, popular)));
        RecyclerView list = AccountFlow.page(main).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> AccountFlow.deviceRow(list, "tablet-1") != null);
        assertNotNull(AccountFlow.deviceRow(list, main.getString(R.string.user_device_item_current, "Android device")));
        list.scrollToPosition(0);

        // The name is changed on the tablet; pulling the hub down brings it here.
        AccountFlow.callElsewhere(tablet, "/user_mgmt/update_user_data", "firstname=Rosa&lastname=Alpina");
        SwipeRefreshLayout swipe = AccountFlow.page(main).getView().findViewById(R.id.swipe_refresh_layout);
        assertTrue(swipe.isEnabled());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> hubTexts(main).contains("Rosa Alpina"));
        assertEquals("Rosa", UserAccountManager.getInstance().getSignedInUser().getFirstName());
    }

    @Test
    public void sessionOutlivesARestartThroughTheSilentSignIn() throws Exception {
        String email = "kept@example.com";
        Intent launcher = startSignedInAndClose(email);
        // Each save of the user is encrypted with its own IV: the same user saved twice differs.
        File saved = new File(StorageManager.getInstance().getInternalFilesDir(), "S_S_I_U");
        byte[] firstSave = Files.readAllBytes(saved.toPath());
        assertTrue(UserAccountManager.getInstance().setSerializedSignedInUser(UserAccountManager.getInstance().getSignedInUser()));
        assertFalse(Arrays.equals(firstSave, Files.readAllBytes(saved.toPath())));

        // The server ends the session while the app is closed; the app starts again.
        AccountFlow.endServerSession(context);
        assertFalse(execute(new CheckSessionRequest(context, Language.en)).isApiStatusOK());
        AccountFlow.newProcess(context);
        assertEquals(email, UserAccountManager.getInstance().getSignedInUser().getEmail());

        // Coming to the foreground, the app finds the session ended and signs in again silently.
        Main start = Robolectric.buildActivity(Main.class, launcher).setup().get();
        waitUntil(() -> execute(new CheckSessionRequest(context, Language.en)).isApiStatusOK());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(start, MainActivity.class)).setup().get();
        assertEquals(email, UserAccountManager.getInstance().getSignedInUser().getEmail());
        waitUntil(() -> hubTexts(main).contains(email));
        assertEquals(email, ((TextView) drawerHeader(main).findViewById(R.id.NavigationDrawerAccountHeader_Email)).getText().toString());
    }

    @Test
    public void deviceDeactivatedElsewhereEndsTheSessionWithThePrompt() throws Exception {
        String email = "deactivated@example.com";
        Intent launcher = startSignedInAndClose(email);

        // On the phone the user deactivates this device.
        User user = UserAccountManager.getInstance().getSignedInUser();
        String phone = AccountFlow.signInElsewhere(email, PASSWORD, "phone-1");
        String thisDevice = UserAccountManager.getInstance().getSignedInUserDeviceList(Language.en).stream().filter(UserDevice::isCurrent).findFirst().get().getId();
        AccountFlow.callElsewhere(phone, "/user_mgmt/deactivate_device", "user_id=" + user.getId() + "&mobile_device_id=" + thisDevice);

        // The next start signs this device out and asks the user to sign in again.
        AccountFlow.newProcess(context);
        Robolectric.buildActivity(Main.class, launcher).setup();
        assertTrue(waitFor(() -> UserAccountManager.getInstance().getSignedInUser() == null));
        assertTrue(waitFor(() -> shadowOf(AppState.getInstance()).peekNextStartedActivity() != null
                && SilentSignInFailedActivity.class.getName().equals(shadowOf(AppState.getInstance()).peekNextStartedActivity().getComponent().getClassName())));
        SilentSignInFailedActivity prompt = Robolectric.buildActivity(SilentSignInFailedActivity.class,
                shadowOf(AppState.getInstance()).getNextStartedActivity()).setup().get();
        assertEquals(prompt.getString(R.string.silent_sign_in_failed_message),
                ((TextView) prompt.findViewById(R.id.silent_sign_in_failed_message)).getText().toString());
        prompt.findViewById(R.id.silent_sign_in_failed_sign_in).performClick();
        nextStarted(prompt, SignInActivity.class);
    }

    @Test
    public void signingOutOnTheAccountScreenTakesTheUserTheirGuideAndTripFromTheHubAndTheDrawer() throws Exception {
        String email = "leaving@example.com";
        assertTrue(signIn(email, PASSWORD).isApiStatusOK());
        signInAsTheScreenDoes(email);
        // The user opens Vienna by its free preview and there a place, whose trip panel starts the user's trip.
        GuideStartActivity start = openGuideByFreePreview(1001);
        tap(withVisibleText(start.getWindow().getDecorView(), "Attractions"));
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class, nextStarted(start, ChapterActivity.class)).setup().get();
        waitUntil(() -> withVisibleText(chapter.getWindow().getDecorView(), "Schönbrunn Palace") != null);
        tap(withVisibleText(chapter.getWindow().getDecorView(), "Schönbrunn Palace"));
        waitUntil(() -> shadowOf(chapter).peekNextStartedActivity() != null);
        Robolectric.buildActivity(PlaceDetailActivityB.class, nextStarted(chapter, PlaceDetailActivityB.class)).setup();
        long userId = UserAccountManager.getInstance().getSignedInUserId();
        waitUntil(() -> !DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao().getAllForUser(userId).isEmpty());
        String trip = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao().getAllForUser(userId).get(0).getName();
        AccountFlow.settle();

        // Back on the hub: the user, their guide marked as theirs and their trip among the recent ones.
        ActivityController<MainActivity> main = launch();
        List<String> theUsers = Arrays.asList(email, main.get().getString(R.string.welcome_section_recent_trips), trip);
        waitFor(() -> fullHubTexts(main.get()).containsAll(theUsers));
        assertTrue(fullHubTexts(main.get()).toString(), fullHubTexts(main.get()).containsAll(theUsers));
        assertEquals(View.VISIBLE, ownedMarker(main.get(), "Vienna").getVisibility());

        Intent accountIntent = AccountFlow.tapDrawerAccount(main.get(), EditAccountActivity.class);
        main.pause().stop();
        EditAccountActivity account = Robolectric.buildActivity(EditAccountActivity.class, accountIntent).setup().get();
        account.findViewById(R.id.edit_account_fragment_button_sign_out).performClick();
        AccountFlow.tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(account::isFinishing);
        assertNull(UserAccountManager.getInstance().getSignedInUser());
        assertFalse(execute(new CheckSessionRequest(context, Language.en)).isApiStatusOK());

        // The start screen comes back on the hub, with the popular guides and without the user, their guide and trip.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, nextStarted(account, MainActivity.class)).setup().get();
        String popular = restarted.getString(R.string.welcome_section_popular_guides);
        waitUntil(() -> hubTexts(restarted).contains(popular));
        List<String> hub = fullHubTexts(restarted);
        for (String gone : theUsers) {
            assertFalse(hub.toString(), hub.contains(gone));
        }
        assertEquals(View.GONE, ownedMarker(restarted, "Vienna").getVisibility());
        assertEquals(View.VISIBLE, drawerHeader(restarted).findViewById(R.id.NavigationDrawerAccountHeader_LoggedOutMessage).getVisibility());
    }
}
