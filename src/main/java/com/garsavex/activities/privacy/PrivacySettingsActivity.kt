/*
 * Shows the privacy settings screen, where each configured consent is listed and can be granted or
 * revoked through a confirmation dialog. refresh builds the rows on a background coroutine from
 * PrivacyManager's device consents and, for a signed-in user, that user's consents, then hands
 * them to the adapter on the UI thread. A consent click is routed by kind: system-managed consents
 * open the app settings screen, user-specific ones are sent to the server and the list is
 * refreshed after user data reloads, and the rest are changed locally, sent in the background and
 * refreshed at once. onResume posts a delayed refresh that onPause cancels, and leaving by back or
 * up sends consents to the server when the system-managed state changed. The companion's dialog
 * lets other screens ask for one consent using the same titles and texts.
 */
package com.garsavex.activities.privacy

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.widget.TextView

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.StaticScreenView
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.extensions.android.handler.post
import com.garsavex.extensions.java.collection.interleave
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.network.NetworkManager
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.view.FlowingTextItem
import com.garsavex.view.FlowingTextItemPlugin
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalFullBleedDividerPlugin

import java.util.Collections

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Coroutines here can finish after the activity is gone, so each one checks isFinishing and the
 * fragment manager before touching the UI.
 */
class PrivacySettingsActivity : AbstractFragmentActivity() {

    companion object {

        /**
         * Callers add no extras; the screen reads all its state from PrivacyManager and
         * UserAccountManager.
         */
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, PrivacySettingsActivity::class.java)

        /**
         * If the user clicks the positive button, the listener is called after granting the consent.
         */
        @JvmStatic
        @SuppressLint("InflateParams")
        fun showPermissionConsentDialog(type: PrivacyConsentType, activity: AbstractFragmentActivity, onClickListener: DialogInterface.OnClickListener) {
            // Inflate the custom view for the dialog
            val view = activity.layoutInflater.inflate(R.layout.contextual_consent_opt_in_dialog, null, false)

            // The current state picks the text: a consent not yet granted gets grant = true and
            // shows its grant description, a granted one shows the revoke description.
            val consentGranted = PrivacyManager.isConsentGranted(type)

            val message = view.findViewById<TextView>(R.id.message)
            message.text = getConsentMessage(type, !consentGranted, activity)
            val privacyPolicyText = view.findViewById<TextView>(R.id.privacy_policy_text)
            // Spaces in the link label become &nbsp; so it wraps as one unit; the label is then
            // put through the bold and underline formats, placed into the read-more sentence and
            // parsed as HTML.
            privacyPolicyText.text = Html.fromHtml(activity.getString(
                R.string.privacy_intro_slide_analytics_opt_in_read_more_text,
                activity.getString(R.string.html_bold, activity.getString(R.string.html_underline,
                    // keep the link text together with non-breaking spaces
                    activity.getString(R.string.privacy_intro_slide_analytics_opt_in_read_more_text_link)
                        .replace(" ", "&nbsp;"))
                )
            ))
            // The whole text view is the click target, not only the link part; it opens the policy
            // URL for the activity's language key in an external app.
            privacyPolicyText.setOnClickListener {
                val url = activity.getString(R.string.privacy_policy_url, activity.language.key)
                activity.startActivity(ActivityHelper.createExternalUrlIntent(url))
            }

            // disable auto-rotation while the dialog is shown
            activity.lockOrientation()

            // The dialog is not cancelable, so it closes only through a button, and the dismiss
            // listener restores rotation in either case.
            activity.dialogManager
                .showPromptUser(
                    getConsentTitle(type, activity),
                    null,
                    view,
                    activity.getString(R.string.privacy_consent_dialog_positive),
                    activity.getString(R.string.privacy_consent_dialog_negative),
                    null
                )
                .setOnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The consent is stored before the caller's listener runs, so that
                        // listener already sees it as granted; a negative click changes nothing
                        // and is only forwarded.
                        PrivacyManager.changeDevicePrivacyConsent(type, true)
                    }
                    onClickListener.onClick(dialog, which)
                }
                .setOnDismissListener {
                    // enable auto-rotation again
                    activity.unlockOrientation()
                }
                .setCancelable(false)
        }

        /**
         * Any type without a case yields the empty string resource; refresh drops types whose
         * title is blank, so such a type never appears in the list.
         */
        private fun getConsentTitle(type: PrivacyConsentType, context: Context) = context.getString(
            when (type) {
                PrivacyConsentType.NOTIFICATIONS -> R.string.privacy_notifications_consent_title
                PrivacyConsentType.LOCATION -> R.string.privacy_location_consent_title
                PrivacyConsentType.FIREBASE_ANALYTICS -> R.string.privacy_firebase_analytics_consent_title
                PrivacyConsentType.FIREBASE_CRASHLYTICS -> R.string.privacy_crashlytics_consent_title
                PrivacyConsentType.FIREBASE_REMOTE_CONFIG -> R.string.privacy_remote_config_consent_title
                PrivacyConsentType.GOOGLE_ANALYTICS -> R.string.privacy_google_analytics_consent_title
                PrivacyConsentType.ADJUST -> R.string.privacy_adjust_consent_title
                PrivacyConsentType.NEWSLETTER -> R.string.privacy_newsletter_consent_title
                else -> R.string.empty
            }
        )

        /**
         * grant = true selects the text for switching a consent on, false the text for switching
         * it off; unmapped types fall back to the empty string resource.
         */
        private fun getConsentMessage(type: PrivacyConsentType, grant: Boolean, context: Context) = context.getString(
            when (type) {
                PrivacyConsentType.NOTIFICATIONS -> if (grant) R.string.privacy_notifications_consent_grant_description else R.string.privacy_notifications_consent_revoke_description
                PrivacyConsentType.LOCATION -> if (grant) R.string.privacy_location_consent_grant_description else R.string.privacy_location_consent_revoke_description
                PrivacyConsentType.FIREBASE_ANALYTICS -> if (grant) R.string.privacy_firebase_analytics_consent_grant_description else R.string.privacy_firebase_analytics_consent_revoke_description
                PrivacyConsentType.FIREBASE_CRASHLYTICS -> if (grant) R.string.privacy_crashlytics_consent_grant_description else R.string.privacy_crashlytics_consent_revoke_description
                PrivacyConsentType.FIREBASE_REMOTE_CONFIG -> if (grant) R.string.privacy_remote_config_consent_grant_description else R.string.privacy_remote_config_consent_revoke_description
                PrivacyConsentType.GOOGLE_ANALYTICS -> if (grant) R.string.privacy_google_analytics_consent_grant_description else R.string.privacy_google_analytics_consent_revoke_description
                PrivacyConsentType.ADJUST -> if (grant) R.string.privacy_adjust_consent_grant_description else R.string.privacy_adjust_consent_revoke_description
                PrivacyConsentType.NEWSLETTER -> if (grant) R.string.privacy_newsletter_consent_grant_description else R.string.privacy_newsletter_consent_revoke_description
                else -> R.string.empty
            }
        )
    }

    /**
     * Created on first use in onCreate; the consent and link plugins call back into this activity
     * on clicks, while the text and divider plugins only render.
     */
    private val adapter by lazy {
        RecyclerViewItemPluginAdapter(
            this,
            PrivacyConsentItemPlugin { onConsentClick(it) },
            PrivacyLinkItemPlugin { onLinkClick(it) },
            FlowingTextItemPlugin(),
            VerticalFullBleedDividerPlugin()
        )
    }

    /**
     * A non-empty override array in resources replaces the full enum list and keeps its own order;
     * any entry that fromName maps to UNKNOWN is removed, as is UNKNOWN from the default list.
     */
    private val optionsConfig by lazy {
        (resources.getStringArray(R.array.override_privacy_screen_consent_types)
            .takeIf { it.isNotEmpty() }
            ?.map { PrivacyConsentType.fromName(it) }
            ?: PrivacyConsentType.values().toList()) // default
            .filter { it != PrivacyConsentType.UNKNOWN }
    }

    /**
     * Holds only the delayed resume refresh, so onPause can clear it with
     * removeCallbacksAndMessages(null) without affecting other main-thread work.
     */
    private val resumeRefreshHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy)
        setSupportActionBar(findViewById(R.id.garsavex_AppBar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.privacy_settings_title))

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@PrivacySettingsActivity, LinearLayoutManager.VERTICAL, false)
            adapter = this@PrivacySettingsActivity.adapter
        }

        // First fill of the list; onResume posts another refresh shortly after, so a fresh start
        // builds the list twice.
        refresh()
    }

    override fun onResume() {
        super.onResume()

        // send screen view
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.PRIVACY_SETTINGS, this)

        // The refresh runs 500 ms after resume; if onPause comes first, the callback is removed
        // and never runs.
        resumeRefreshHandler.post(500L) {
            val accountManager = UserAccountManager.getInstance()

            // With a signed-in user the list waits for fresh user data so user-specific consents
            // match the server; if refreshUserData returns null, no refresh happens here.
            if (accountManager.signedInUser != null) {
                // refresh the user data first, then the list
                launch(ioContext) {
                    if (accountManager.refreshUserData(language) != null
                            // prevent illegal state exceptions, return early if Activity is finishing or has been destroyed
                            && !isFinishing && !supportFragmentManager.isDestroyed) {
                        refresh()
                    }
                }
            } else {
                refresh()
            }
        }
    }

    override fun onPause() {
        // A refresh still pending from this resume is dropped; the next resume posts a new one.
        resumeRefreshHandler.removeCallbacksAndMessages(null)

        super.onPause()
    }

    override fun onBackPressed() {
        // The send is started and not awaited, so the back press goes on at once.
        sendPendingChangesToServerAsync()

        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        sendPendingChangesToServerAsync()

        return super.onSupportNavigateUp()
    }

    private fun sendPendingChangesToServerAsync() {
        // Sends only when updateSystemManagedConsentsState reports a change, which covers consents
        // the user changed in the app settings screen opened from onConsentClick.
        if (PrivacyManager.updateSystemManagedConsentsState()) {
            // consent changed -> send to server
            PrivacyManager.sendConsentsToServerAsync()
        }
    }

    /**
     * Network and consent state are read once at the start, so a later change needs another
     * refresh; the returned Job is not used by any caller.
     */
    private fun refresh() = launch(CommonPool) {
        val appContext = applicationContext
        val networkManager = NetworkManager.getInstance()
        val isNetworkConnected = networkManager.isActiveNetworkConnected
        val devicePrivacyConsents = PrivacyManager.getDevicePrivacyConsents()

        // localized and prepared adapter data
        val data = mutableListOf<Any>().apply {
            // intro text
            add(FlowingTextItem(appContext.getString(R.string.privacy_settings_intro)))

            // privacy policy
            add(
                PrivacyLinkItem(
                    title = appContext.getString(R.string.privacy_privacy_policy),
                    url = appContext.getString(R.string.privacy_policy_url, language.key)
                )
            )

            // refresh and add non-user specific consents

            optionsConfig.filter {
                // Device-level consents come first, in config order, and their items get true as
                // the last argument where user-specific items get the network state.
                !it.userSpecific // non-user specific only
            }.mapNotNull {
                // A blank title drops the type; the flag is true only when some device consent of
                // that type is granted, so a type with no entry shows as not granted.
                getConsentTitle(it, appContext).takeIf(String::isNotBlank)?.run {
                    PrivacyConsentItem(
                        PrivacyConsent(
                            it.id,
                            devicePrivacyConsents.any { v -> v.type == it && v.granted }
                        ),
                        this,
                        getConsentMessage(it, true, appContext),
                        getConsentMessage(it, false, appContext),
                        true
                    )
                }
            }.let { addAll(it) }

            // user-specific consents of the signed-in user
            val signedInUser = UserAccountManager.getInstance().signedInUser
            // No signed-in user, no user data or no consent list all give an empty list, which
            // leaves out every user-specific item.
            val userPrivacyConsents = signedInUser?.userData?.userPrivacyConsents ?: emptyList()

            // refresh and add user-specific consents if any available
            if (userPrivacyConsents.isNotEmpty()) {
                // User-specific items follow the device items and receive isNetworkConnected, read
                // once when this refresh started.
                optionsConfig.filter {
                    it.userSpecific // user-specific only
                }.mapNotNull {
                    getConsentTitle(it, appContext).takeIf(String::isNotBlank)?.run {
                        PrivacyConsentItem(
                            PrivacyConsent(
                                it.id,
                                userPrivacyConsents.any { v -> v.type == it && v.granted }
                            ),
                            this,
                            getConsentMessage(it, true, appContext),
                            getConsentMessage(it, false, appContext),
                            isNetworkConnected
                        )
                    }
                }.let { addAll(it) }
            }
        }

        // interleave dividers between the items
        val newData = data.interleave(Collections.nCopies<Any>(data.size - 1, VerticalFullBleedDivider()))

        // update and render changes on the UI thread
        launch(UI) {
            // prevent illegal state exceptions, return early if Activity is finishing or has been destroyed
            if (isFinishing || supportFragmentManager.isDestroyed) return@launch

            // newData has n items with n - 1 dividers between them; for example intro, link and
            // three consents give 5 items and 4 dividers, 9 rows. The intro and link are always
            // present, so the divider count is at least one.
            adapter.setData(newData)
            // The whole list is rebound; there is no per-item diff.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Rotation stays locked until the click handler or, when nothing changed, the dismiss listener
     * unlocks it.
     */
    private fun onConsentClick(item: PrivacyConsentItem) {
        // disable auto-rotation while the dialog is shown
        this@PrivacySettingsActivity.lockOrientation()

        val consent = item.consent
        // Shared by both listeners so that each path unlocks rotation once: the click handler when
        // the state changed, the dismiss listener otherwise.
        var consentChanged = false

        dialogManager.showPromptUser(
            item.title,
            if (consent.granted) item.revokeDescription else item.grantDescription,
            null,
            getString(R.string.privacy_consent_dialog_positive),
            getString(R.string.privacy_consent_dialog_negative),
            null
        ).setOnClickListener { _, which ->
            val granted = which == DialogInterface.BUTTON_POSITIVE
            // Every button press is logged with the chosen answer, even one that matches the
            // current state.
            AnalyticsManager.getInstance().logPrivacySettingsConsentClicked(consent.type, granted)

            // Pressing the button that matches the current state, such as positive on an already
            // granted consent, counts as no change and returns early.
            consentChanged = granted != consent.granted
            if (!consentChanged) return@setOnClickListener

            // System-managed consents are not set here; the user goes to the app settings screen,
            // and sendPendingChangesToServerAsync picks up the change when leaving.
            if (PrivacyManager.SYSTEM_MANAGED_CONSENT_TYPES.contains(consent.type)) {
                startActivity(ActivityHelper.createAppSettingsScreenIntent(this))
            } else if (consent.type.userSpecific) {
                // When that check fails, nothing is sent and no waiting dialog is shown.
                if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    showWaitingDialog()
                    sendUserPrivacyConsentChangeAsync(consent, granted)
                }
            } else {
                // Device consents are stored locally first, sent in the background, and the list
                // is rebuilt from the new local state without waiting for the server.
                PrivacyManager.changeDevicePrivacyConsent(consent.type, granted)
                PrivacyManager.sendConsentsToServerAsync()

                refresh()
            }

            // enable auto-rotation again
            unlockOrientation()
        }.setOnDismissListener {
            if (!consentChanged) {
                // enable auto-rotation again
                unlockOrientation()
            }
        }
    }

    /**
     * Sends only the changed consent, as a copy with the new granted value; the item's own consent
     * object is left unchanged.
     */
    private fun sendUserPrivacyConsentChangeAsync(consent: PrivacyConsent, granted: Boolean) = launch(ioContext) {
        val response = PrivacyManager.sendConsentsToServer(setOf(
            consent.copy(
                granted = granted
            )
        ))

        // render changes on the UI thread if Activity is not finishing or has been destroyed
        if (isFinishing || supportFragmentManager.isDestroyed) return@launch

        launch(UI) {
            // Checked again on the UI thread because the activity can finish between the I/O-side
            // check and this block running.
            if (isFinishing || supportFragmentManager.isDestroyed) return@launch

            dismissWaitingDialog()

            // A null response or non-OK HTTP status is treated as a network failure: only a toast
            // is shown, no refresh, so the item keeps its old state.
            if (response == null || !response.isHttpStatusOk()) {
                // generic network failure
                showGenericErrorToast()
                return@launch
            }

            // A non-blank server message is shown whatever the API status, so a refused change can
            // still be explained to the user.
            response.userMessage?.takeIf(String::isNotBlank)?.run {
                dialogManager.showInfo(this)
            }

            // An OK HTTP status with a non-OK API status means the request reached the server but
            // was refused; the method stops without refreshing.
            if (!response.isApiStatusOK()) {
                // logic error
                return@launch
            }

            // success, refresh user data and the list
            val userAccountManager = UserAccountManager.getInstance()

            // On success the list is rebuilt only after user data reloads, since user-specific
            // items read their state from signedInUser's userData, not from the consent just sent.
            if (userAccountManager.signedInUser != null) {
                launch(ioContext) {
                    if (userAccountManager.refreshUserData(language) != null
                            // prevent illegal state exceptions, return early if Activity is finishing or has been destroyed
                            && !isFinishing && !supportFragmentManager.isDestroyed) {
                        refresh()
                    }
                }
            }
        }
    }

    /**
     * The URL comes from the item, such as the privacy policy link that refresh builds with the
     * current language key.
     */
    private fun onLinkClick(item: PrivacyLinkItem) {
        // open url on an external, suitable Activity
        startActivity(ActivityHelper.createExternalUrlIntent(item.url))
    }

    /**
     * Each switch to CONNECTED rebuilds the list so user-specific items pick up the new network
     * state; other statuses leave the list as it is.
     */
    override fun onStatusChanged(newStatus: NetworkManagerInterface.Status?) {
        super.onStatusChanged(newStatus)

        when (newStatus) {
            NetworkManagerInterface.Status.CONNECTED -> {
                refresh()
            }
            else -> {
                // network error occurred or no internet connection
            }
        }
    }

}
