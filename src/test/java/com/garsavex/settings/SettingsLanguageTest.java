package com.garsavex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.Language;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The user changes the app language: drawer, Settings, German; the guide list comes back in German. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest extends AppTest {

    /** The singletons outlive the test: back to English, so the next test's start changes no language. */
    @After
    public void backToEnglish() throws Exception {
        LanguageManager.getInstance().setUserPreferredLanguage(Language.en);
        waitFor(() -> "Vienna".equals(guide1001Name()));
    }

    private static String guide1001Name() {
        GuideDataModel guide = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(1001);
        return guide == null ? null : guide.getName();
    }

    @Test
    public void choosingGermanInSettingsRefreshesTheGuideListInGerman() throws Exception {
        MainActivity activity = launch().get();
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
