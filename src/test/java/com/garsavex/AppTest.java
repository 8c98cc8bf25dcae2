package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.activities.MainActivity;
import com.garsavex.stubs.apiserver.ApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    /** Starts the manifest's launcher activity and follows it to the start screen. */
    protected ActivityController<MainActivity> launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(main, MainActivity.class)).setup();
    }

    /** The intent the activity started last; it must open the given screen. */
    protected static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Runs the main looper until the condition holds or 10 s have passed. */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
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

    /** Runs the main looper until the condition holds; fails after the given time. */
    protected static void waitUntil(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out after " + timeoutMillis + " ms");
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
