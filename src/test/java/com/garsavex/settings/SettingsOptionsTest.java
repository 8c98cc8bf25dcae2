package com.garsavex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.PhotoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The user changes the storage of guides and the switches in Settings; each choice is kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsOptionsTest extends AppTest {

    private SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class,
                Screens.openDrawerItem(launch().get(), NavigationItem.SETTINGS)).setup().get();
    }

    private static String storage(SettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.settings_storage_value)).getText().toString();
    }

    @Test
    public void storageAndSwitchesChosenInSettingsAreKept() {
        SettingsActivity settings = openSettings();
        assertEquals("Internal storage", storage(settings));
        CompoundButton metric = settings.findViewById(R.id.settings_metric_units);
        CompoundButton tours = settings.findViewById(R.id.settings_tour_recommendations);
        boolean metricBefore = metric.isChecked();
        assertTrue(tours.isChecked());

        // External storage for guides and their images.
        settings.findViewById(R.id.settings_storage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("External storage", storage(settings));
        String external = StorageManager.getInstance().getDefaultExternalFilesDir().getAbsolutePath();
        assertEquals(external, UserSharedPreferences.get().getUserPreferredStoragePath());
        assertEquals(external, PhotoManager.getImageStoragePath().getAbsolutePath());

        metric.performClick();
        tours.performClick();
        assertEquals(!metricBefore, UserSharedPreferences.get().shouldUseMetricSystem());
        assertFalse(UserSharedPreferences.get().areTourRecommendationsEnabled());

        // Settings opened again show the choices.
        SettingsActivity again = openSettings();
        assertEquals("External storage", storage(again));
        assertEquals(!metricBefore, ((CompoundButton) again.findViewById(R.id.settings_metric_units)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.settings_tour_recommendations)).isChecked());
    }
}
