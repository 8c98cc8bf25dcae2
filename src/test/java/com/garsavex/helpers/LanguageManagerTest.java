package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garsavex.models.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** The app-language rules AppState.onCreate applies at every start. */
@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new start: the preferences are read again from their store, then the language is chosen. */
    private Language restart() {
        UserSharedPreferences.get().initialize(app);
        LanguageManager.getInstance().initialize(app);
        return LanguageManager.getInstance().getAppLanguage();
    }

    @Test
    @Config(qualifiers = "fr")
    public void deviceLanguageIsUsedUntilTheUserChoosesOneThatIsKeptAcrossRestarts() {
        assertEquals(Language.fr, LanguageManager.getInstance().getAppLanguage());
        assertEquals("fr", Locale.getDefault().getLanguage());

        LanguageManager.getInstance().setUserPreferredLanguage(Language.de);
        assertEquals(Language.de, restart());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    @Config(qualifiers = "ja")
    public void unsupportedDeviceLanguageFallsBackToEnglish() {
        assertEquals(Language.en, restart());
    }
}
