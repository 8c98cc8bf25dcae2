package com.garsavex.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.privacy.PrivacySettingsActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.PhotoManager;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.map.provider.skobbler.SkobblerMapProvider;
import com.garsavex.models.Language;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The app settings, opened from the navigation drawer: the app language (one of the enabled
 * languages), where guides and their images are stored (internal or external app storage), metric
 * units, tour recommendations in trips, and the way to the privacy settings.
 */
public class SettingsActivity extends AppCompatActivity {

    private TextView mLanguageValue;
    private TextView mStorageValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_title);
        }

        mLanguageValue = (TextView) findViewById(R.id.settings_language_value);
        findViewById(R.id.settings_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageChoice();
            }
        });
        findViewById(R.id.settings_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PrivacySettingsActivity.newIntent(SettingsActivity.this));
            }
        });
        showCurrentLanguage();

        final UserSharedPreferences preferences = UserSharedPreferences.get();
        mStorageValue = (TextView) findViewById(R.id.settings_storage_value);
        findViewById(R.id.settings_storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStorageChoice();
            }
        });
        showCurrentStorage();
        CompoundButton metric = (CompoundButton) findViewById(R.id.settings_metric_units);
        metric.setChecked(preferences.shouldUseMetricSystem());
        metric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setUseMetricSystem(isChecked);
            }
        });
        CompoundButton tours = (CompoundButton) findViewById(R.id.settings_tour_recommendations);
        tours.setChecked(preferences.areTourRecommendationsEnabled());
        tours.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setTourRecommendationsEnabled(isChecked);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static String displayName(Language language) {
        Locale locale = language.getLocale();
        String name = locale.getDisplayLanguage(locale);
        return name.isEmpty() ? language.name() : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    private void showCurrentLanguage() {
        Language current = LanguageManager.getInstance().getAppLanguage();
        mLanguageValue.setText(current == null ? "" : displayName(current));
    }

    private void showLanguageChoice() {
        final LanguageManager languageManager = LanguageManager.getInstance();
        final List<Language> languages = languageManager.getEnabledLanguages();
        String[] names = new String[languages.size()];
        int checked = -1;
        for (int i = 0; i < languages.size(); i++) {
            names[i] = displayName(languages.get(i));
            if (languages.get(i) == languageManager.getAppLanguage()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Language chosen = languages.get(which);
                        if (chosen != languageManager.getAppLanguage()) {
                            languageManager.setUserPreferredLanguage(chosen);
                            recreate();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private static boolean isInternal(String path) {
        return StorageManager.getInstance().getInternalFilesDir().getAbsolutePath().equals(path);
    }

    private void showCurrentStorage() {
        mStorageValue.setText(isInternal(UserSharedPreferences.get().getUserPreferredStoragePath())
                ? R.string.settings_storage_internal : R.string.settings_storage_external);
    }

    /**
     * Internal or external app storage; the offline maps move to the chosen one, and a change
     * applies to the guides stored from then on.
     */
    private void showStorageChoice() {
        final StorageManager storageManager = StorageManager.getInstance();
        final File[] places = {storageManager.getInternalFilesDir(), storageManager.getDefaultExternalFilesDir()};
        final boolean internal = isInternal(UserSharedPreferences.get().getUserPreferredStoragePath());
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_storage)
                .setSingleChoiceItems(new String[]{getString(R.string.settings_storage_internal),
                        getString(R.string.settings_storage_external)}, internal ? 0 : 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The offline maps move to the chosen place unless they are there.
                        if (!places[which].equals(SkobblerMapProvider.getActualStorageDirectory())) {
                            MapProviderFactory.getMapProvider(SettingsActivity.this).moveMapFiles(places[which]);
                        }
                        if ((which == 0) != internal) {
                            UserSharedPreferences.get().setUserPreferredStoragePath(places[which].getAbsolutePath());
                            PhotoManager.setImageStoragePath(places[which]);
                            // Database helpers opened on the old place are not reused.
                            DBHelperFactory.removeHelpers();
                            AnalyticsManager.getInstance().logStorageLocationChanged(false, which == 0);
                            showCurrentStorage();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }
}
