/*
 * Keeps the device-level privacy consents in shared preferences, applies each change to the
 * matching SDK, and pushes pending changes to the server. initialize seeds the stored set once;
 * changeDevicePrivacyConsent is the single write path and also records changed types in an unsent
 * set. sendConsentsToServer reads that unsent set, sends the matching consents, and clears only
 * the types whose sent value is still current. updateSystemManagedConsentsState copies the
 * location and notification permission state into consents. initialize must run first, because
 * several paths read the lateinit appContext.
 */
package com.garsavex.activities.privacy

import android.annotation.SuppressLint
import android.content.Context

import com.adjust.sdk.Adjust
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.CrashLogger
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.location.LocationManager
import com.garsavex.models.Language
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.StoreConsentRequest
import com.garsavex.network.api.StoreConsentResponse
import com.garsavex.notification.TwNotificationManager

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async

@SuppressLint("StaticFieldLeak")
object PrivacyManager {

    /**
     * Holds the application context rather than the passed one, so the singleton keeps no Activity
     * alive; reading it before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * These types mirror an OS permission, so initialize leaves them to
     * updateSystemManagedConsentsState instead of granting them.
     */
    val SYSTEM_MANAGED_CONSENT_TYPES = setOf(
            PrivacyConsentType.LOCATION,
            PrivacyConsentType.NOTIFICATIONS)

    fun getDevicePrivacyConsents(): Set<PrivacyConsent> = UserSharedPreferences.get().getDevicePrivacyConsents()

    fun initialize(context: Context) {
        // Assigned before the early return so that later calls can still use appContext when
        // consents already exist.
        appContext = context.applicationContext

        val devicePrivacyConsents = getDevicePrivacyConsents()
        // A non-empty stored set means consents were seeded earlier, so later starts keep the
        // stored choices instead of resetting them.
        if (devicePrivacyConsents.isNotEmpty()) {
            return
        }

        val userSharedPreferences = UserSharedPreferences.get()

        val isFirstStartup = userSharedPreferences.isFirstStartup()
        // valueOf throws IllegalArgumentException if the resource array holds a name that is not a
        // PrivacyConsentType.
        val defaultOptInTypes = appContext.resources.getStringArray(R.array.initial_opt_in_consent_types)
                .map { PrivacyConsentType.valueOf(it) }

        // Update system managed consents first, without marking them as unsent
        updateSystemManagedConsentsState(markAsUnsent = false)

        // Grants each remaining device-level type without marking it unsent. On first startup,
        // types listed in initial_opt_in_consent_types get no entry and so read as not granted. On
        // a later startup with an empty store they are granted too. Example: first start with
        // FIREBASE_ANALYTICS in the array leaves it absent, so isConsentGranted returns false.
        PrivacyConsentType.values()
                .filter {
                    it != PrivacyConsentType.UNKNOWN &&
                            !it.userSpecific &&
                            !SYSTEM_MANAGED_CONSENT_TYPES.contains(it) &&
                            (!isFirstStartup || !defaultOptInTypes.contains(it))
                }
                .forEach { changeDevicePrivacyConsent(it, true, false) }
    }

    fun isConsentGranted(type: PrivacyConsentType): Boolean {
        // A type with no stored entry counts as not granted.
        return getDevicePrivacyConsents().any { it.type == type && it.granted }
    }

    /**
     * Only locally change the consent and mark that it needs to be sent
     *
     * @param markAsUnsent Mark to be sent with next request
     */
    fun changeDevicePrivacyConsent(type: PrivacyConsentType, granted: Boolean, markAsUnsent: Boolean = true) {
        val userSharedPreferences = UserSharedPreferences.get()

        val devicePrivacyConsents = userSharedPreferences.getDevicePrivacyConsents()

        // UNKNOWN and user-specific types are logged and ignored rather than thrown, so the caller
        // carries on.
        if (type == PrivacyConsentType.UNKNOWN) {
            CrashLogger.getInstance().logException(IllegalStateException("Attempting to change consent for type UNKNOWN!"))
            return
        }

        if (type.userSpecific) {
            CrashLogger.getInstance()
                    .logException(IllegalStateException("Attempting to locally change consent for user specific type $type!"))
            return
        }
        // Skipping an unchanged value keeps the type out of the unsent set and avoids repeating
        // SDK side effects. A type with no stored entry never matches here, so its first change is
        // always written.
        val hasAlreadyThisConsent = devicePrivacyConsents.any { it.type == type && it.granted == granted }
        if (hasAlreadyThisConsent) {
            TwLog.i(javaClass, "Consent unchanged for type $type. Skipping...")
            return
        }

        // Removing every entry of this type before adding the new one leaves exactly one consent
        // per type.
        userSharedPreferences.setDevicePrivacyConsents(
                devicePrivacyConsents
                        .filterNot { it.type == type }.toSet()
                        .plus(PrivacyConsent(type.id, granted)))

        if (markAsUnsent) {
            val mutableSet = userSharedPreferences.getUnsentDevicePrivacyConsents().toMutableSet()
            mutableSet.add(type)
            userSharedPreferences.setUnsentDevicePrivacyConsents(mutableSet.toSet())
        }

        TwLog.i(javaClass, "Changing consent $type to ${if (granted) "granted" else "revoked"}...")

        // Revoking Crashlytics or Remote Config only stores the value, because those branches act
        // only when granted. A type not listed here throws after the preference and unsent set
        // were already written.
        when (type) {
            PrivacyConsentType.LOCATION ->
                // No action required, fine to be controlled by system permission
                Unit
            PrivacyConsentType.FIREBASE_ANALYTICS ->
                FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(granted)
            PrivacyConsentType.FIREBASE_CRASHLYTICS ->
                if (granted) {
                    CrashLogger.getInstance().initialize(appContext)
                }
            PrivacyConsentType.FIREBASE_REMOTE_CONFIG ->
                if (granted) {
                    AppState.getInstance().initializeAbTestingConfig()
                }
            PrivacyConsentType.GOOGLE_ANALYTICS ->
                GoogleAnalytics.getInstance(appContext).setAppOptOut(!granted)
            PrivacyConsentType.NOTIFICATIONS ->
                // No action required, fine to be controlled by system permission
                Unit
            PrivacyConsentType.ADJUST ->
                Adjust.setEnabled(granted)
            else ->
                throw IllegalStateException("Unhandled consent change for type $type!")
        }
    }

    /**
     * Makes a network request to push new consent changes to the server.
     *
     * @return The response or null if not reachable or no changes were to be sent
     */
    @JvmOverloads
    fun sendConsentsToServer(
            consents: Set<PrivacyConsent> = getDevicePrivacyConsents(),
            language: Language = LanguageManager.getInstance().getAppLanguage()): StoreConsentResponse? {
        val userSharedPreferences = UserSharedPreferences.get()

        val unsentConsentChanges = userSharedPreferences.getUnsentDevicePrivacyConsents()
        // User-specific consents are sent on every call; device consents are sent only when their
        // type is in the unsent set.
        val consentsToSend =
                consents.filter { unsentConsentChanges.contains(it.type) || it.type.userSpecific }
        if (consentsToSend.isEmpty()) {
            TwLog.i(javaClass, "No unsent consents pending, skipping send...")
            return null
        }

        val networkManager = NetworkManager.getInstance()

        if (!networkManager.isActiveNetworkConnected()) {
            TwLog.w(javaClass, "Skipping sending changed consents to server, no active connection...")
            return null
        }

        TwLog.i(javaClass, "Sending consent changes: $consentsToSend")
        // A null result skips every check below and is returned as is.
        val response: StoreConsentResponse? = networkManager.execute(StoreConsentRequest(consentsToSend, appContext, language))

        // Codes 0 and 1001 both count as delivered. A type leaves the unsent set only if its
        // stored value still equals the value sent. Example: LOCATION is sent as granted and
        // revoked during the request; currentConsents then holds LOCATION false, so the type stays
        // pending.
        if (response != null && response.isHttpStatusOk() &&
                (response.apiResponseCode == 0
                        || response.apiResponseCode == 1001)) {
            val currentConsents = getDevicePrivacyConsents()
            userSharedPreferences.setUnsentDevicePrivacyConsents(
                    userSharedPreferences.getUnsentDevicePrivacyConsents()
                            .filterNot { type ->
                                consentsToSend.any { sent ->
                                    sent.type == type &&
                                            currentConsents.none { it.type == type && it.granted != sent.granted }
                                }
                            }.toSet())
        }

        // Code 1001 also ends the user session, after the consents were marked as sent.
        if (response != null && response.apiResponseCode == 1001) {
            UserAccountManager.getInstance().invalidateSession()
        }

        if (response != null && !response.isApiStatusOK()) {
            CrashLogger.getInstance()
                    .logException(IllegalStateException("Server error while sending consents: ${response.apiResponseCode}"))
        }

        return response
    }

    /**
     * Async call of [sendConsentsToServer].
     */
    @JvmOverloads
    fun sendConsentsToServerAsync(
            consents: Set<PrivacyConsent> = getDevicePrivacyConsents(),
            language: Language = LanguageManager.getInstance().getAppLanguage()): Deferred<StoreConsentResponse?> = async(ioContext) {
        // The blocking send runs on ioContext; the default arguments are evaluated on the calling
        // thread when the Deferred is created.
        sendConsentsToServer(consents, language)
    }


    /**
     * @param markAsUnsent Mark to be sent with next request
     *
     * @return true if any consent changes are pending to be sent
     */
    @JvmOverloads
    fun updateSystemManagedConsentsState(markAsUnsent: Boolean = true): Boolean {
        // Each call writes only when the permission state differs from the stored value, so
        // unchanged permissions add nothing to the unsent set.
        changeDevicePrivacyConsent(
                PrivacyConsentType.LOCATION, LocationManager.getInstance().hasLocationPermission(), markAsUnsent)
        changeDevicePrivacyConsent(
                PrivacyConsentType.NOTIFICATIONS, TwNotificationManager.areNotificationsEnabled(), markAsUnsent)

        // True for any pending type, including changes recorded earlier, not only for the two
        // types updated here.
        return UserSharedPreferences.get().getUnsentDevicePrivacyConsents().isNotEmpty()
    }

}
