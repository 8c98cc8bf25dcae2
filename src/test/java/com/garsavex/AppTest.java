package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.services.download.DownloadService;
import com.garsavex.stubs.apiserver.ApiServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/**
 * The shared fixture of the tests that run the program from its start: the replacement API server
 * on this machine at the address the app's own api_request_server_url resource gives (so the app
 * reaches it from its first request, with no setting made, as an installed app does), the launch
 * from the manifest's launcher under the real AppState, and waiting on the main looper.
 */
public abstract class AppTest {
    /** The port of R.string.api_request_server_url (http://localhost:8080/api). */
    public static final int SERVER_PORT = 8080;
    /** The one upper bound of the tests' waits, long enough for a busy machine; a wait ends once its condition holds. */
    public static final long WAIT_MILLIS = 120_000;
    /** How long a test watches for what must not happen, or lets the app work on. */
    protected static final long WATCH_MILLIS = 20_000;

    protected static ApiServer server;
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(SERVER_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * EventBus.getDefault() lives as long as the JVM, across tests; Robolectric empties the main
     * looper after each test, so a main-thread delivery an earlier test left queued is dropped and
     * its poster stays marked busy, holding back every later onEventMainThread. Free it.
     */
    @Before
    public void setUpApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
        posterField.setAccessible(true);
        Object poster = posterField.get(EventBus.getDefault());
        Field active = poster.getClass().getDeclaredField("handlerActive");
        active.setAccessible(true);
        active.set(poster, false);
    }

    /**
     * The next test starts as a new process does: the app's singletons outlive a test in this JVM,
     * so the database helpers (open on the last test's files), the last test's screens subscribed
     * to events and its sticky events are let go.
     */
    @After
    public void tearDownApp() throws Exception {
        DBHelperFactory.removeHelpers();
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<Object>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            if (subscriber instanceof Activity || subscriber instanceof Fragment) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Starts the manifest's launcher activity and follows it to the start screen. */
    protected ActivityController<MainActivity> launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(main, MainActivity.class)).setup();
    }

    /**
     * Opens a guide the way a new user does, from the launcher: taps its card on the hub, then on the
     * purchase screen the free preview button and the dialog's confirm button. The app acquires the
     * preview at the server and downloads the guide through its own DownloadService (hosted here, as
     * Robolectric runs no bound service by itself), then opens the guide's start screen. Returns that
     * screen once its chapters are shown from the guide's database.
     */
    protected GuideStartActivity openGuideByFreePreview(int guideId) throws Exception {
        MainActivity main = launch().get();
        View hub = main.findViewById(R.id.MainActivity_ViewPager);
        String[] name = new String[1];
        assertTrue(waitFor(() -> {
            GuideDataModel guide = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
            name[0] = guide == null ? null : guide.getName();
            return name[0] != null && texts(hub).contains(name[0]);
        }));
        View card = withText(hub, name[0]);
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                nextStarted(main, PurchaseActivity.class)).setup().get();

        confirmOnPurchaseScreen(purchase, R.id.free_preview);
        Callable<Boolean> downloaded = () -> shadowOf(purchase).peekNextStartedActivity() != null;
        assertTrue(waitFor(downloaded));

        GuideStartActivity start = Robolectric.buildActivity(GuideStartActivity.class,
                nextStarted(purchase, GuideStartActivity.class)).setup().get();
        SscFragment chapters = (SscFragment) start.getSupportFragmentManager()
                .findFragmentById(R.id.GuideStartActivity_FragmentContainer);
        assertTrue(waitFor(() -> !chapters.isChildChapterLoadingInProgress() && chapters.getAdapter().getItemCount() > 0));
        return start;
    }

    /**
     * Taps the purchase screen's button and confirms its dialog; the work it starts runs in the
     * app's DownloadService, hosted here, as Robolectric runs no bound service by itself.
     */
    protected void confirmOnPurchaseScreen(PurchaseActivity purchase, int button) {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DownloadService.class), service.onBind(null));
        purchase.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The text view showing exactly the text, or null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible text view showing exactly the text, or null. */
    public static View withVisibleText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withVisibleText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The intent the activity started last; it must open the given screen. */
    protected static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Runs the main looper until the condition holds or WAIT_MILLIS have passed. */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(WAIT_MILLIS, condition);
    }

    /** Runs the main looper until the condition holds or the time has passed. */
    protected static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Runs the main looper until the condition holds; fails after WAIT_MILLIS. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out after " + WAIT_MILLIS + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts a user sees in a view tree. */
    protected static List<String> texts(View view) {
        return texts(view, new ArrayList<String>());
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
}
