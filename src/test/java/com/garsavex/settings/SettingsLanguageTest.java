package com.garsavex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.ServerConfig;
import com.garsavex.stubs.apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The user changes the app language: drawer, Settings, German; the guide list comes back in German. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
    }

    /** The singletons outlive the test: back to English, so the next test's start changes no language. */
    @After
    public void stopServer() throws Exception {
        LanguageManager.getInstance().setUserPreferredLanguage(Language.en);
        waitFor(() -> "Vienna".equals(guide1001Name()));
        server.stop();
    }

    /** Runs the main looper until the condition holds or 10 s have passed. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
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

    private static String guide1001Name() {
        GuideDataModel guide = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(1001);
        return guide == null ? null : guide.getName();
    }

    @Test
    public void choosingGermanInSettingsRefreshesTheGuideListInGerman() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UserSharedPreferences.get().setApiRequestServerUrlOverride(server.getBaseUrl());
        ServerConfig.refresh();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Language.en, LanguageManager.getInstance().getAppLanguage());
        assertTrue(!"Wien".equals(guide1001Name()));

        // The drawer's Settings row.
        ListView drawer = activity.findViewById(R.id.NavigationDrawer);
        int row = drawer.getHeaderViewsCount();
        while (drawer.getItemAtPosition(row) != NavigationItem.SETTINGS) {
            row++;
        }
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, drawer.getItemIdAtPosition(row));
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        // The language row opens the choice; the user picks German.
        settings.findViewById(R.id.settings_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int german = LanguageManager.getInstance().getEnabledLanguages().indexOf(Language.de);
        choices.performItemClick(choices.getAdapter().getView(german, null, choices), german, german);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Language.de, LanguageManager.getInstance().getAppLanguage());
        assertTrue(waitFor(() -> "Wien".equals(guide1001Name())));
    }
}
