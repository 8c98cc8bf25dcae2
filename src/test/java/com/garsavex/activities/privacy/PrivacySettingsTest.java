package com.garsavex.activities.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.garsavex.AppTest;
import com.garsavex.R;
import com.garsavex.Screens;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.Analyzer;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A new user changes a consent in the privacy settings (drawer, Settings, Privacy): the choice is
 * kept on the device and on the server, survives a restart, and a revoked consent stops what it gates.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest extends AppTest {
    private final List<String> analyzed = new ArrayList<>();
    private final Analyzer recorder = (Analyzer) Proxy.newProxyInstance(Analyzer.class.getClassLoader(),
            new Class<?>[]{Analyzer.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                analyzed.add(method.getName() + (args == null ? "" : Arrays.asList(args).toString()));
                return null;
            });

    @After
    public void removeRecorder() {
        AnalyticsManager.getInstance().removeAnalyzer(recorder);
    }

    /** The consent row with this title, laid out as the list shows it. */
    private static View row(PrivacySettingsActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && title.contentEquals(rowTitle.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shownGranted(PrivacySettingsActivity activity, String title) {
        View row = row(activity, title);
        return row != null && ((CheckBox) row.findViewById(R.id.privacy_consent_granted)).isChecked();
    }

    /** Taps the row and answers its dialog. */
    private static void choose(PrivacySettingsActivity activity, String title, boolean allow) throws Exception {
        waitUntil(() -> row(activity, title) != null);
        row(activity, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<PrivacySettingsActivity> openPrivacySettings() throws Exception {
        Intent settingsIntent = Screens.openDrawerItem(launch().get(), NavigationItem.SETTINGS);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.settings_privacy).performClick();
        return Robolectric.buildActivity(PrivacySettingsActivity.class,
                nextStarted(settings, PrivacySettingsActivity.class)).setup();
    }

    /** Adjust keeps the events it was handed while enabled: one sign-up more, or none. */
    private static int adjustSignUps() {
        int signUps = 0;
        for (AdjustEvent event : Adjust.getTrackedEvents()) {
            signUps += "signup".equals(event.getEventToken()) ? 1 : 0;
        }
        return signUps;
    }

    private static int adjustSignUpsAfterASignUp() {
        AnalyticsManager.getInstance().logSignUpAttempted(new GarsavexIdentityProvider("pw"), true, 0);
        return adjustSignUps();
    }

    private Boolean onServer(PrivacyConsentType type) {
        Map<String, Map<Integer, Boolean>> devices = server.getDeviceConsents();
        return devices.isEmpty() ? null : devices.values().iterator().next().get(type.id);
    }

    @Test
    public void consentChangedInPrivacySettingsIsStoredSentAndKeptAfterRestart() throws Exception {
        String attribution = context.getString(R.string.privacy_adjust_consent_title);
        AnalyticsManager.getInstance().addAnalyzer(recorder);
        PrivacySettingsActivity privacy = openPrivacySettings().get();
        assertTrue(analyzed.contains("logScreenView[" + StaticScreenView.PRIVACY_SETTINGS + ", " + privacy + "]"));

        // A new user has not opted in; the row shows it. Allow: granted, sent, Adjust records.
        assertFalse(PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.ADJUST));
        waitUntil(() -> row(privacy, attribution) != null);
        assertFalse(shownGranted(privacy, attribution));
        int before = adjustSignUps();
        choose(privacy, attribution, true);
        assertTrue(PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.ADJUST));
        waitUntil(() -> Boolean.TRUE.equals(onServer(PrivacyConsentType.ADJUST)));
        waitUntil(() -> shownGranted(privacy, attribution));
        assertTrue(adjustSignUpsAfterASignUp() > before);
        assertTrue(analyzed.contains("logPrivacySettingsConsentClicked[ADJUST, true]"));

        // Don't allow: revoked on the device and the server; Adjust drops what it is handed.
        choose(privacy, attribution, false);
        assertFalse(PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.ADJUST));
        waitUntil(() -> Boolean.FALSE.equals(onServer(PrivacyConsentType.ADJUST)));
        int whileGranted = adjustSignUps();
        assertEquals(whileGranted, adjustSignUpsAfterASignUp());

        // Restart: the start keeps the stored choice, the screen shows it.
        PrivacyManager.INSTANCE.initialize(context);
        PrivacySettingsActivity again = openPrivacySettings().get();
        waitUntil(() -> row(again, attribution) != null);
        assertFalse(shownGranted(again, attribution));
        assertFalse(PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.ADJUST));
    }

    @Test
    public void remoteSettingsAllowedTurnOnTheAbTestsWithTheRemoteConfigDefaults() throws Exception {
        String remoteSettings = context.getString(R.string.privacy_remote_config_consent_title);
        AnalyticsManager.getInstance().addAnalyzer(recorder);
        assertFalse(AbTestConfig.get().isEnabled());
        PrivacySettingsActivity privacy = openPrivacySettings().get();

        choose(privacy, remoteSettings, true);

        assertTrue(AbTestConfig.get().isEnabled());
        assertEquals(AbTestConfig.DEFAULT_VARIANT, AbTestConfig.get().getVariant(AbTestConfig.TEST_BANNER_VS_NATIVE_ADS));
        assertTrue(analyzed.toString(), analyzed.contains("logAbTestVariantAssigned["
                + AbTestConfig.TEST_BANNER_VS_NATIVE_ADS + ", " + AbTestConfig.DEFAULT_VARIANT + "]"));
    }
}
