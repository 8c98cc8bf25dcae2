package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.activities.MainActivity;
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

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Starts the program as a user does: the manifest's launcher activity, under the real AppState,
 * with the app pointed at the replacement API server through its own setting.
 * Run alone (the README's start command) it prints what the start screen shows.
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
    static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        UserSharedPreferences.get().setApiRequestServerUrlOverride(server.getBaseUrl());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Fragment currentPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.MainActivity_ViewPager);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().getParent() == pager
                    && pager.getCurrentItem() == pager.indexOfChild(f.getView())) {
                return f;
            }
        }
        return null;
    }

    static List<String> visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void launcherOpensTheHubPage() {
        MainActivity activity = launch();
        List<String> texts = visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
        System.out.println("Start screen: " + activity.getTitle() + "\n  " + String.join("\n  ", texts));
        assertTrue(currentPage(activity) instanceof WelcomeAccountFragment);
        assertNotNull(AppState.getInstance().getServerConfig());
    }
}
