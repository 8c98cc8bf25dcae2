/*
 * Picks and applies the application language as a process-wide singleton. initialize stores the
 * application context and runs determineAppLanguage. That tries the saved user choice, then the
 * device language if the configured list allows it, then the first configured language, then
 * English. applyApplicationLanguage records the language and its source, and pushes the matching
 * Locale into the JVM default and the application resources. It also starts OnLanguageChangedTask
 * when an earlier language is replaced. Later changes come from setUserPreferredLanguage,
 * setIntentForcedLanguage and configuration-change events, and all of them read
 * mApplicationContext, so initialize must run first.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Class for managing the currently active application language.
 */
@SuppressWarnings("unused")
public class LanguageManager {

//Fields===========================================================================================

    private static final Language APP_FALLBACK_LANGUAGE = Language.en;
    /**
     * Every Language value. A config list that contains all of them counts as no restriction (see
     * getConfigEnabledLanguages), and getEnabledLanguages returns this list then.
     */
    private static final List<Language> ALL_SUPPORTED_LANGUAGES = Arrays.asList(Language.values());
    public static final String KEY_INTENT_FORCE_LANGUAGE = "intent_force_language";

    private Context mApplicationContext;

    /**
     * Volatile so readers on any thread see the latest value written through the synchronized
     * setters.
     */
    private volatile Language mAppLanguage;
    private volatile AppLanguageSource mLanguageSource;

//Constructors=====================================================================================

    private LanguageManager() {
        // The singleton subscribes once, when getInstance first creates it, and never
        // unsubscribes.
        EventBus.getDefault().register(this);
    }

//Actions==========================================================================================

    public void initialize(final Context context) {
        mApplicationContext = context.getApplicationContext();
        determineAppLanguage();
    }

    /**
     * Determines the current language to use for the application.<br />
     * <br />
     * The particular call order for Language finding in Application code is -
     * <ul>
     * <li>User-Preferred Language</li>
     * <li>Supported Config-enabled Language matching Device Language</li>
     * <li>First Config-enabled Language</li>
     * <li>Device Language, if it is supported by the application and no explicit set of Config Languages are enabled</li>
     * <li>Fallback to the application default language</li>
     * </ul>
     */
    private void determineAppLanguage() {
        // Determine and Set user preferred language if any.
        final Language userLanguage = getUserPreferredLanguage();
        if (null != userLanguage) {
            applyApplicationLanguage(userLanguage, AppLanguageSource.USER);
            return;
        }

        // Both may be null. configLangs is null when the config is empty or lists every language;
        // deviceLang is null when the device language is not a Language value. An enabled or
        // unrestricted device language is used as DEVICE. An unknown or unlisted device language
        // with a partial list uses the list's first entry. An unknown device language with no
        // restriction uses the fallback.
        final List<Language> configLangs = getConfigEnabledLanguages();
        final Language deviceLang = getDeviceBasedLanguage();

        // Fallback to application fallback language.
        if (null == deviceLang && null == configLangs) {
            final Language fallbackLang = getFallbackLanguage();

            TwLog.i(getClass(), "The current language of the device is not supported by the app, " +
                    "falling back to the default app language: " + fallbackLang.name().toUpperCase(Locale.US));

            applyApplicationLanguage(fallbackLang, AppLanguageSource.DEFAULT_FALLBACK);

        } // Consider deviceLanguage if it is properly enabled from configLangs.
        else if (null != deviceLang && (null == configLangs || configLangs.contains(deviceLang))) {
            applyApplicationLanguage(deviceLang, AppLanguageSource.DEVICE);

        } // Fallback to first configLang.
        else {
            // Only a non-null, non-empty list gets here: a null list always takes one of the
            // branches above, and a configured list either holds entries or is returned as null.
            final Language firstEnabledConfigLang = configLangs.get(0);

            TwLog.i(getClass(), "The current language of the device is not enabled by the configuration, " +
                    "falling back to the first enabled language: " + firstEnabledConfigLang.name().toUpperCase(Locale.US));

            applyApplicationLanguage(firstEnabledConfigLang, AppLanguageSource.CONFIG_FORCE);
        }
    }

    private void applyApplicationLanguage(final Language language, final AppLanguageSource langSource) {

        // Read before it is overwritten. It is null only on the first application, so that call
        // never starts OnLanguageChangedTask.
        final Language oldAppLanguage = getAppLanguage();

        // Set the App Language and its source.
        setAppLanguage(language);
        setLanguageSource(langSource);

        TwLog.i(getClass(), "Setting the application language:"
                + "\nLanguage: " + language.name().toUpperCase(Locale.US)
                + "\nSource: " + langSource);

        // Only the language key goes into the Locale, with no country. The same Locale becomes
        // both the JVM default and the resources' locale.
        final Locale locale = new Locale(language.getKey());
        final Resources resources = mApplicationContext.getResources();
        final Configuration config = resources.getConfiguration();

        config.locale = locale;
        Locale.setDefault(locale);

        // Writing the changed configuration back makes later lookups through the application
        // context resolve strings in the new locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // Refresh language dependent data when the language actually changed.
        if (null != oldAppLanguage && oldAppLanguage != language) {
            // The check compares enum identity, so reapplying the same language, as a
            // configuration change does, refreshes nothing. The task runs on the shared thread
            // pool executor.
            new OnLanguageChangedTask(language, mApplicationContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

//Subscribers======================================================================================

    private synchronized void setAppLanguage(final Language language) {
        mAppLanguage = language;
    }

    private synchronized void setLanguageSource(final AppLanguageSource source) {
        mLanguageSource = source;
    }

    /**
     * A configuration change can carry another locale into the resources; this writes the stored
     * language and source back over it.
     */
    public void onEventMainThread(final AppState.ConfigurationChangeEvent event) {
        applyApplicationLanguage(mAppLanguage, mLanguageSource);
    }

//Static Helpers===================================================================================

    @Nullable
    private static Language getIntentForcedLanguage(final Intent intent) {

        final Bundle bundle = intent != null ? intent.getExtras() : null;

        if (bundle == null) {
            return null;
        }

        final String language = bundle.getString(KEY_INTENT_FORCE_LANGUAGE);

        if (TextUtils.isEmpty(language)) {
            return null;
        }

        // An unknown key is treated as an error and throws, unlike an absent intent, bundle or
        // empty extra, which give null.
        final Language intentLanguage = Language.nullableValueOf(language);

        if (intentLanguage == null) {
            throw new IllegalStateException("Invalid intent forced language passed: " + language);
        }

        return intentLanguage;
    }

//Getters==========================================================================================

    @Nullable
    private Language getUserPreferredLanguage() {

        final String langName = DataController.getInstance().getUserSharedPreferences().getUserLanguageKey();

        // A stored key that is not an enum name makes Language.valueOf throw
        // IllegalArgumentException.
        return langName != null ? Language.valueOf(langName) : null;

    }

    @Nullable
    private List<Language> getConfigEnabledLanguages() {
        final String string = mApplicationContext.getString(R.string.languages_enabled);
        // Entries are used as-is, so each must equal an enum name exactly, with no surrounding
        // spaces. A string of only commas splits to an empty array and gives null.
        final String[] langNames = TextUtils.isEmpty(string) ? null : string.split(",");

        if (langNames == null || langNames.length == 0) {
            return null;
        }

        TwLog.i(Language.class, "The following languages are enabled by the config: " + string.toUpperCase(Locale.US));

        final List<Language> configLanguages = new ArrayList<Language>();

        for (final String lang : langNames) {
            try {
                final Language language = Language.valueOf(lang);
                configLanguages.add(language);
            } catch (final IllegalArgumentException e) {
                throw new IllegalStateException("Invalid language key configured in enabled languages array: " + lang);
            }
        }

        // Check if all Possible Languages Supported are present.
        boolean allPresent = true;
        // If the config names every Language value, null is returned, the same as an empty config.
        // Duplicate entries do not affect this check.
        for (final Language lang : ALL_SUPPORTED_LANGUAGES) {
            if (!configLanguages.contains(lang)) {
                allPresent = false;
                break;
            }
        }

        return allPresent ? null : configLanguages;
    }

    @Nullable
    private Language getDeviceBasedLanguage() {

        // Resources.getSystem reads the device configuration, which applyApplicationLanguage never
        // changes, so this still reports the device language after the app locale is overridden.
        final Configuration sysConfig = Resources.getSystem().getConfiguration();
        final String language = sysConfig.locale.getLanguage();

        return Language.nullableValueOf(language);

    }

    @NonNull
    private Language getFallbackLanguage() {
        return APP_FALLBACK_LANGUAGE;
    }

    public Language getAppLanguage() {
        return mAppLanguage;
    }

    public List<Language> getEnabledLanguages() {
        final List<Language> enabledLanguages = getConfigEnabledLanguages();
        // Callers always get a list: the configured restriction, or every language when there is
        // none.
        return enabledLanguages != null ? enabledLanguages : ALL_SUPPORTED_LANGUAGES;
    }

//Setters==========================================================================================

    public void setUserPreferredLanguage(final Language language) {
        // Saved first so the next initialize finds it as the user-preferred language.
        DataController.getInstance().getUserSharedPreferences().setUserLanguage(language.name());

        applyApplicationLanguage(language, AppLanguageSource.USER);
    }

    /**
     * Set application language forced by Intent.
     */
    public void setIntentForcedLanguage(final Intent intent) {
        final Language language = getIntentForcedLanguage(intent);

        // Skipped when the intent carries no language, when that language is already active, or
        // when an intent has already forced the language. Only a later setUserPreferredLanguage or
        // initialize moves the source away from INTENT_FORCE again.
        if (language == null || mAppLanguage == language
                || mLanguageSource == AppLanguageSource.INTENT_FORCE) {
            return;
        }

        applyApplicationLanguage(language, AppLanguageSource.INTENT_FORCE);
    }

//Nested===========================================================================================

    private enum AppLanguageSource {
        /**
         * Records why the current language was chosen. Only INTENT_FORCE is tested, in
         * setIntentForcedLanguage; the source is otherwise only stored, logged and reapplied.
         */
        DEFAULT_FALLBACK, DEVICE, CONFIG_FORCE, INTENT_FORCE, USER
    }

    /**
     * Holder idiom: the JVM initializes INSTANCE exactly once, on the first getInstance call,
     * without explicit locking.
     */
    private final static class LazyHolder {

        private final static LanguageManager INSTANCE = new LanguageManager();

    }

//Getter/Setter====================================================================================

    public static LanguageManager getInstance() {
        return LazyHolder.INSTANCE;
    }
}
