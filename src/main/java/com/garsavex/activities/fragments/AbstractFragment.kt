package com.garsavex.activities.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.IActivity
import com.garsavex.activities.dialogs.AlertDialogFragment
import com.garsavex.activities.dialogs.IDialogManager
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.ScreenView
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.network.ConnectionListener
import com.garsavex.network.NetworkManager
import com.garsavex.network.NetworkManagerInterface
import com.garsavex.network.Request
import com.garsavex.network.Response
import com.garsavex.tutorial.Tutorial
import com.garsavex.tutorial.TutorialOverlayListener
import java.io.IOException

/**
 * Base of the app's fragments. Inflates [contentViewResourceId] into [mContentView] and hands the
 * common services of its [AbstractFragmentActivity] host (dialogs, waiting dialog, network checks,
 * keyboard, title, primary color) to its subclasses. The host forwards back, up, key, search,
 * new-intent and network-status events to the hooks below.
 */
abstract class AbstractFragment : Fragment(), IActivity, View.OnClickListener {

    /** The inflated content view; null before onCreateView and after onDestroyView. */
    @JvmField
    protected var mContentView: View? = null

    /** The layout inflated by onCreateView. */
    protected abstract val contentViewResourceId: Int

    /** The state this fragment was created with (null on a first start). */
    var savedInstanceState: Bundle? = null

    /** True while the fragment has no view: before onCreateView and after onDestroyView. */
    var isViewDestroyed: Boolean = true
        private set

    /** True when this fragment was created again from a saved state. */
    var isRecreatedAfterConfigChange: Boolean = false
        private set

    /** True while the fragment is shown and is the page the user sees. */
    val isVisibleToUser: Boolean
        get() = isAdded && isVisible && userVisibleHint

    private var mPrimaryColor: Int = 0

    /**
     * The color of this screen: the one set here, else the host's primary color. Setting it while
     * the page is the one the user sees colors the host too.
     */
    open var primaryColor: Int
        get() {
            if (mPrimaryColor == 0) {
                return (activity as? AbstractFragmentActivity)?.primaryColor ?: 0
            }
            return mPrimaryColor
        }
        set(value) {
            mPrimaryColor = value
            val host = activity as? AbstractFragmentActivity
            if (host != null && userVisibleHint && !host.isFinishing) {
                host.setPrimaryColor(value)
            }
        }

    /** The title of this screen; setting it while the page is the one the user sees sets the host's title. */
    var title: String? = null
        set(value) {
            field = value
            val host = activity
            if (host != null && userVisibleHint && value != null) {
                host.title = value
            }
        }

    fun setTitle(resId: Int) {
        title = getString(resId)
    }

    /** The title of this fragment as a pager page. */
    open fun getTitle(resources: Resources): String = title ?: ""

    val applicationContext: Context
        get() = activity!!.applicationContext

    val networkManager: NetworkManager
        get() = NetworkManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        isRecreatedAfterConfigChange = savedInstanceState != null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContentView = inflater.inflate(contentViewResourceId, container, false)
        isViewDestroyed = false
        return mContentView
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            logScreenView()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        val wasVisible = userVisibleHint
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !wasVisible && isResumed) {
            logScreenView()
        }
    }

    override fun onDestroyView() {
        isViewDestroyed = true
        mContentView = null
        super.onDestroyView()
    }

    private fun logScreenView() {
        val screenView = getScreenView() ?: return
        val host = activity ?: return
        AnalyticsManager.getInstance().logScreenView(screenView, host)
    }

    /** The screen reported to analytics when this fragment shows, or null. */
    protected open fun getScreenView(): ScreenView? = null

    fun findViewById(id: Int): View? = (mContentView ?: view)?.findViewById(id)

    override fun onClick(v: View) {
    }

    //-- Hooks called by the host activity

    /** @return true when the back press was handled */
    open fun onBackPressed(): Boolean = false

    /** @return true when the up navigation was handled */
    open fun onNavigateUp(): Boolean = false

    open fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = false

    open fun onSearchRequested(): Boolean = false

    /** The extras of a new intent delivered to the host. */
    open fun onNewIntent(extras: Bundle?) {
    }

    override fun onNetworkStatusChanged(oldStatus: NetworkManagerInterface.Status?, newStatus: NetworkManagerInterface.Status?) {
    }

    /** The view whose scrolling hides and shows the host's header views, or null. */
    open fun getMainScrollableView(): View? = null

    open fun shouldAutoHideNavigationBar(): Boolean = true

    /** Closes the host screen. */
    open fun finish() {
        activity?.finish()
    }

    //-- IActivity, by the host

    override fun getDialogManager(): IDialogManager = (activity as IActivity).dialogManager

    override fun getLanguage(): Language = LanguageManager.getInstance().appLanguage

    override fun runOnUiThread(action: Runnable) {
        activity?.runOnUiThread(action)
    }

    override fun appendLaunchedFromExtra(intent: Intent) {
        (activity as? IActivity)?.appendLaunchedFromExtra(intent)
    }

    override fun getLaunchedFromActivityName(): String? = (activity as? IActivity)?.launchedFromActivityName

    override fun isLaunchedFrom(activityClass: Class<out Activity>?): Boolean =
            (activity as? IActivity)?.isLaunchedFrom(activityClass) ?: false

    //-- Services of the host

    @JvmOverloads
    fun showWaitingDialog(cancellable: Boolean = false, message: String? = null): AlertDialogFragment? =
            (activity as? AbstractFragmentActivity)?.showWaitingDialog(cancellable, message)

    fun dismissWaitingDialog() {
        (activity as? AbstractFragmentActivity)?.dismissWaitingDialog()
    }

    fun showGenericErrorToast() {
        val host = activity ?: return
        Toast.makeText(host.applicationContext, R.string.common_general_error, Toast.LENGTH_LONG).show()
    }

    @JvmOverloads
    fun showOfflineAlert(errorMessage: String? = null) {
        (activity as? AbstractFragmentActivity)?.showOfflineAlert(errorMessage)
    }

    fun isInternetConnectionAvailable(errorMessage: String?): Boolean {
        val host = activity as? AbstractFragmentActivity
        if (host != null) {
            return host.isInternetConnectionAvailable(errorMessage)
        }
        val manager = NetworkManager.getInstance()
        return manager.isActiveNetworkConnected && manager.status == NetworkManagerInterface.Status.CONNECTED
    }

    fun hideSoftTouchKeyboard(view: View?) {
        (activity as? AbstractFragmentActivity)?.hideSoftTouchKeyboard(view)
    }

    fun showSoftTouchKeyboard(view: View?) {
        (activity as? AbstractFragmentActivity)?.showSoftTouchKeyboard(view)
    }

    //-- Tutorial overlays of the host

    fun isShowingTutorialOverlay(): Boolean = (activity as? AbstractFragmentActivity)?.isShowingTutorialOverlay ?: false

    fun wasTutorialDisplayed(tutorial: Tutorial): Boolean =
            (activity as? AbstractFragmentActivity)?.wasTutorialDisplayed(tutorial) ?: true

    fun showTutorialOverlay(tutorial: Tutorial, forView: View, listener: TutorialOverlayListener?) {
        (activity as? AbstractFragmentActivity)?.showTutorialOverlay(tutorial, forView, listener)
    }

    fun removeTutorialOverlays(showNext: Boolean): Boolean =
            (activity as? AbstractFragmentActivity)?.removeTutorialOverlays(showNext) ?: false

    protected fun <T : Response> getAsync(request: Request<T>, listener: ConnectionListener<T>): Int =
            networkManager.executeAsync(request, listener)

    /**
     * Shows what the preview of the guide offers and what the full guide adds, as slides starting
     * at the given one.
     */
    @JvmOverloads
    open fun showPreviewRestrictionInfoDialog(guide: Guide, showPurchaseAction: Boolean, limitedDetail: Boolean,
                                              downloadInProgress: Boolean = false, slide: Int = 0): ContainerDialogFragment {
        val infoFragment = PreviewRestrictionInfoFragment.newInstance(guide, showPurchaseAction, limitedDetail, downloadInProgress, slide)
        return dialogManager.show(ContainerDialogFragment.newInstance(infoFragment), PreviewRestrictionInfoFragment::class.java.simpleName)
    }

    /** Shows or hides the full-screen preview restriction overlay, where the page's layout has one. */
    open fun updatePreviewRestrictionOverlayVisibility(visible: Boolean) {
        findViewById(R.id.PreviewRestrictionOverlay_FullScreen)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Reports a failure of a background job on the UI: a network error or a general error. */
    fun handleExceptionOnUI(e: Exception) {
        TwLog.w(javaClass, "Background job failed", e)
        if (isViewDestroyed || !isAdded) {
            return
        }
        if (e is IOException) {
            showOfflineAlert(null)
        } else {
            showGenericErrorToast()
        }
    }
}
