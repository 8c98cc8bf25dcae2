/*
 * Shows a guide's phrasebook as swipeable section pages for each target language, plays a phrase's
 * audio file when it is tapped, and offers upgrade and container-guide upsells. Several values
 * (guide, start page, start language, title, purchase flag, screen name) are read from the saved
 * instance state first and fall back to the launch intent's extras, so rotation restores what
 * onSaveInstanceState wrote. onCreate wires the views and a billing listener; once price
 * information arrives, the listener builds the upgrade item and calls refresh. Every refresh, and
 * every network or file step, runs as a coroutine on ioContext. Choosing a language swaps the
 * adapter's sections and reorders the toolbar spinner.
 */
package com.garsavex.activities.phrasebook

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.DynamicScreenView
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.BillingFactory
import com.garsavex.billing.BillingListener
import com.garsavex.billing.BillingProvider
import com.garsavex.billing.InAppPurchaseInformation
import com.garsavex.billing.SimpleBillingListener
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.guide.GuideManager
import com.garsavex.guide.PackageDataModel
import com.garsavex.helpers.AppPrompter
import com.garsavex.helpers.CrashLogger
import com.garsavex.helpers.FileHelper
import com.garsavex.helpers.PriceDecorationHelper
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Guide
import com.garsavex.models.Language
import com.garsavex.models.PackageDeal
import com.garsavex.models.TransientGuide
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetListedGuidesRequest
import com.garsavex.network.api.GetListedGuidesResponse
import com.garsavex.view.SimplePageChangeListener
import com.garsavex.view.SlidingTabLayout
import kotlinx.coroutines.experimental.launch
import java.io.File
import java.io.Serializable
import java.math.RoundingMode
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class PhrasebookActivity : AbstractFragmentActivity() {

    /**
     * The launch intent must carry KEY_GUIDE (newIntent puts it); casting a missing value to the
     * non-null Guide type throws.
     */
    internal val guide: Guide by lazy {
        if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_GUIDE))
            savedInstanceState!!.get(KEY_GUIDE) as Guide
        else
            intent.extras[KEY_GUIDE] as Guide
    }

    /**
     * One stream at most, so only one phrase sound plays at a time.
     */
    private val soundPool: SoundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)

    /**
     * Ordered section map per target language name; its keys fill the language spinner, and with
     * fewer than two entries no spinner is shown.
     */
    internal var targetLanguageToPhraseSections: Map<String, Map<DataKey, List<Any>>> = emptyMap()

    internal val loadingIndicator: View by lazy { findViewById<View>(R.id.loading_indicator)!! }
    internal val pager: ViewPager by lazy { findViewById<ViewPager>(R.id.pager)!! }
    internal val tabLayout: SlidingTabLayout by lazy { findViewById<SlidingTabLayout>(R.id.garsavex_TabStrip)!! }
    /**
     * The callbacks are bound member references, so taps inside the pages reach this activity's
     * handlers.
     */
    internal val adapter: PhrasebookPagerAdapter by lazy {
        PhrasebookPagerAdapter(this, this::onPhraseClick, this::onUpgradeClick, this::onGuideClick)
    }
    /**
     * onSaveInstanceState stores pager.currentItem under this key, so after rotation this is the
     * page the user was on; defaults to 0.
     */
    internal val startPage: Int by lazy {
        if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_START_PAGE))
            savedInstanceState!!.get(KEY_START_PAGE) as Int? ?: 0
        else
            intent.extras?.get(KEY_START_PAGE) as Int? ?: 0
    }
    /**
     * Empty when absent, and onCreateOptionsMenu only applies it when non-empty.
     */
    private val startLanguage: String by lazy {
        if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_START_LANGUAGE))
            savedInstanceState!!.get(KEY_START_LANGUAGE) as String? ?: String()
        else
            intent.extras?.get(KEY_START_LANGUAGE) as String? ?: String()
    }
    internal val phrasebookPurchaseEnabled by lazy { resources.getBoolean(R.bool.phrasebook_purchase_enabled) }
    private val phrasebookContainerUpsellEnabled by lazy { resources.getBoolean(R.bool.phrasebook_container_upsell_enabled) }

    /**
     * Coupon id used to look up the unlimited package in the current package list.
     */
    private val phrasebookUnlimitedCouponId by lazy {
        resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)
    }

    internal val billingProvider: BillingProvider = BillingFactory.getInstance()
    private lateinit var billingListener: BillingListener
    private val appPrompter by lazy { AppPrompter(this) }
    /**
     * Set in onCreate from the package deal; the billing listener matches retrieved products
     * against it, and nothing matches until it is set.
     */
    internal var packageProductId: String = ""
    /**
     * Must be non-null for onUpgradeClick to open the purchase screen; it is only filled by the
     * billing listener.
     */
    private var packageIapInformation: InAppPurchaseInformation? = null

    /**
     * Restored from saved state so a finished purchase still counts after rotation, even before
     * the package list reports it.
     */
    private var purchaseCompleted: Boolean = false
    private var spinnerAdapter: PhrasebookLanguageSpinnerAdapter? = null
    internal var languageSpinner: Spinner? = null
    /**
     * Set before opening the purchase screen so the content is reloaded once the user comes back.
     */
    private var refreshOnResume: Boolean = false

    /**
     * Built in the background by loadContainerUpsellGuides, followed by a non-first refresh.
     */
    internal var containerUpsellItem: PhrasebookContainerUpsellItem? = null
    internal var upgradeItem: UnlimitedPhrasebookUpgradeItem? = null

    /**
     * Looked up again on each access and is null when the current package list has no entry for
     * the coupon id.
     */
    private val phrasebookUnlimited: PackageDataModel?
        get() {
            val packageList = GuideManager.getInstance().currentPackageList
            return packageList.getPackageDataModel(phrasebookUnlimitedCouponId)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phrasebook)

        val toolbarView = findViewById<Toolbar>(R.id.garsavex_AppBar)
        setSupportActionBar(toolbarView)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tabLayout.setCustomTabView(R.layout.tab, R.id.Tab_Title)
        tabLayout.setSelectedIndicatorColors(color(R.color.color_accent))

        title = if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_TITLE))
            savedInstanceState!!.get(KEY_TITLE) as String? ?: ""
        else
            intent.extras?.get(KEY_TITLE) as String? ?: ""

        purchaseCompleted = if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_PURCHASE_COMPLETED))
            savedInstanceState!!.get(KEY_PURCHASE_COMPLETED) as Boolean? ?: false
        else
            intent.extras?.get(KEY_PURCHASE_COMPLETED) as Boolean? ?: false

        pager.setPageMarginDrawable(android.R.color.transparent)
        pager.pageMargin = dimensionPx(R.dimen.view_pager_page_divider)
        pager.addOnPageChangeListener(SimplePageChangeListener { position -> onSectionChange(position) })

        // Returns early without a package or deal. Otherwise it picks the retrieved product whose
        // id equals packageProductId, fills the price into the deal's intro text, stores the
        // upgrade item and refreshes.
        billingListener = object : SimpleBillingListener(this) {
            override fun onInAppInformationRetrieved(inAppPurchaseInformation: List<InAppPurchaseInformation>?) {
                super.onInAppInformationRetrieved(inAppPurchaseInformation)
                val packageDataModel = phrasebookUnlimited ?: return
                val packageDeal = packageDataModel.packageDeal ?: return

                packageIapInformation = inAppPurchaseInformation?.firstOrNull { info -> info.inAppProductId == packageProductId }
                val reliablePackageIapInformation = packageIapInformation
                if (reliablePackageIapInformation != null) {

                    val description = packageDeal.description
                    val intro = description.intro

                    // Only the exact, case-sensitive %PRICE% token is replaced, with the price
                    // rounded down by the formatter.
                    val title = intro.replace("%PRICE%", PriceDecorationHelper.formatPrice(reliablePackageIapInformation.unformattedPrice,
                            reliablePackageIapInformation.currencyCode, RoundingMode.FLOOR, true), false)
                    upgradeItem = UnlimitedPhrasebookUpgradeItem(title)
                    refresh(false)
                }

            }
        }

        // Billing is initialised before any product request, because results arrive through
        // billingListener.
        billingProvider.init(this, billingListener)

        if (phrasebookPurchaseEnabled) {
            // Unless phrasebook unlimited is already purchased, load the IAP information for the upsell banner.
            if (!isPhrasebookUnlimitedPurchased()) {
                val packageDataModel = phrasebookUnlimited
                packageDataModel?.let { dataModel ->
                    dataModel.packageDeal?.let { packageDeal ->

                        // Product ID used to match the retrieved IAP information.
                        packageProductId = packageDeal.inAppProductId

                        // In the mini-app build the product info is built locally from the deal's
                        // euro price and fed straight into the listener, so the banner takes the
                        // same path as real billing results.
                        if (resources.getBoolean(R.bool.is_garsavex_miniapp)) {
                            val inAppPurchaseInformation = InAppPurchaseInformation(packageDeal.inAppProductId,
                                    packageDeal.productTitle,
                                    null,
                                    PriceDecorationHelper.formatEuroPriceAsLocal(packageDeal.price, this, true)
                            )
                            inAppPurchaseInformation.setUnformattedprice(packageDeal.price)
                            inAppPurchaseInformation.setCurrencyCode(packageDeal.currency)
                            billingListener.onInAppInformationRetrieved(listOf(inAppPurchaseInformation))
                        } else {
                            doHasValid(packageDeal)
                        }
                    }
                }
            }
        }

        // First load; later refreshes pass false.
        refresh(true)

        // Inform user about phrasebook data changes in a one-time alert, if phrasebook unlimited purchase has not been made.
        val phrasebookContentUpdateMessageID = resources.getString(R.string.phrasebook_pending_content_update_message_id)
        // The content-update alert is shown once per message id, only to users without the
        // unlimited package; an empty id turns it off. The flag is saved before the dialog opens,
        // so it is not shown again even if dismissed.
        val userSharedPreferences = UserSharedPreferences.get()

        val unlimited = phrasebookUnlimited
        unlimited?.let { nonNullPackageDataModel ->
            if (!nonNullPackageDataModel.isPurchased(UserAccountManager.getInstance().signedInUserId)) {
                if (phrasebookContentUpdateMessageID.isNotEmpty() && !userSharedPreferences.isPhrasebookContentUpdateMessageShown(phrasebookContentUpdateMessageID)) {
                    userSharedPreferences.setPhrasebookContentUpdateMessageShown(phrasebookContentUpdateMessageID, true)
                    dialogManager.showPromptUser(getString(R.string.phrasebook_content_update_title),
                            getString(R.string.phrasebook_content_update_message), null,
                            getString(R.string.phrasebook_content_update_action), null, null)
                }
            }
        }
    }

    /**
     * Runs the deal check off the main thread.
     */
    private fun doHasValid(packageDeal: PackageDeal) = launch(ioContext) {
        doHasValid1(packageDeal)
    }

    override fun onResume() {
        super.onResume()

        // Read on every resume, so each return to the screen logs a view; an empty name skips
        // logging.
        val screenName = if (savedInstanceState != null && savedInstanceState!!.containsKey(KEY_SCREEN_NAME))
            savedInstanceState!!.get(KEY_SCREEN_NAME) as String? ?: ""
        else
            intent.extras?.get(KEY_SCREEN_NAME) as String? ?: ""
        if (screenName.isNotEmpty()) {
            AnalyticsManager.getInstance().logScreenView(DynamicScreenView(screenName), this)
        }

        if (refreshOnResume) {
            refreshOnResume = false
            refresh(false)
        }
    }

    override fun isExpandedCollapsingAppBarOpaque() = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Billing needs the purchase flow's result to finish its transaction.
        billingProvider.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // With zero or one language the default menu is used, and languageSpinner and
        // spinnerAdapter stay null.
        val shouldDisplayLanguageSpinner = targetLanguageToPhraseSections.size > 1
        if (!shouldDisplayLanguageSpinner)
            return super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.activity_phrasebook, menu)

        spinnerAdapter = PhrasebookLanguageSpinnerAdapter(this, targetLanguageToPhraseSections.keys.toTypedArray())
        languageSpinner = menu.findItem(R.id.action_language).actionView as Spinner
        languageSpinner!!.setPopupBackgroundDrawable(ColorDrawable(color(R.color.material_background_light)))
        languageSpinner!!.adapter = spinnerAdapter
        languageSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Items are language names, the keys of targetLanguageToPhraseSections.
                this@PhrasebookActivity.onLanguageSelected(spinnerAdapter!!.getItem(position) as String)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Restores the saved language; this also reorders the spinner and binds the pager.
        if (startLanguage.isNotEmpty())
            onLanguageSelected(startLanguage)

        return true
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        if (outState != null) {
            outState.putInt(KEY_START_PAGE, pager.currentItem)
            outState.putBoolean(KEY_PURCHASE_COMPLETED, purchaseCompleted)
            if (languageSpinner != null) {
                // Saved only when the spinner exists, so single-language phrasebooks keep no start
                // language.
                outState.putString(KEY_START_LANGUAGE, languageSpinner!!.selectedItem as String)
            }
        }
    }

    /**
     * True if a purchase finished in this screen or the package reports a purchase for the
     * signed-in user; a missing package counts as not purchased.
     */
    internal fun isPhrasebookUnlimitedPurchased(): Boolean =
            purchaseCompleted || phrasebookUnlimited?.isPurchased(UserAccountManager.getInstance().signedInUserId) == true

    private fun refresh(firstLoad: Boolean) = launch(ioContext) {
        refreshCoroutine(firstLoad)
    }

    /**
     * Uses a cached list per language and fetches it again if the file is missing or older than
     * the update interval. For example, a file last changed eight days ago gives now minus seven
     * days > lastModified, so it is fetched again. Results are filtered to the guide's country and
     * cached only when non-empty, so an empty result is requested again next time.
     */
    internal fun loadContainerUpsellGuides() {
        if (!phrasebookContainerUpsellEnabled) return

        val activity = this
        val context = applicationContext
        launch(ioContext) {
            val supportFragmentManager = activity.supportFragmentManager
            // Stops if the activity is finishing or its fragment manager has been destroyed before
            // the coroutine runs.
            if (supportFragmentManager.isDestroyed || isFinishing) return@launch

            val containerUpsellGuidesFile = File(StorageManager.getInstance().internalCacheDir, CONTAINER_UPSELL_GUIDES_FILE_NAME_PREFIX + language)
            var containerUpsellGuides = FileHelper.loadObject(containerUpsellGuidesFile) as MutableList<TransientGuide>?
            if (containerUpsellGuides == null || System.currentTimeMillis() - CONTAINER_UPSELL_GUIDES_UPDATE_INTERVAL > containerUpsellGuidesFile.lastModified()) {
                val networkManager = NetworkManager.getInstance()
                val request = GetListedGuidesRequest(context, language)
                // The request is sent under the container app's partner id instead of the default.
                request.overridePartnerId = context.resources.getInteger(R.integer.garsavex_container_partner_id)
                val response: GetListedGuidesResponse? = networkManager.execute(request)
                // A missing response is treated as an empty list.
                containerUpsellGuides = (response?.guides ?: emptyList()).filter { element -> element.countryCode == guide.countryCode }.toMutableList()
                if (containerUpsellGuides.isNotEmpty())
                    FileHelper.writeObject(containerUpsellGuides, containerUpsellGuidesFile)
            }

            if (containerUpsellGuides!!.isNotEmpty()) {
                containerUpsellItem = PhrasebookContainerUpsellItem(containerUpsellGuides)
                refresh(false)
            }
        }
    }

    /**
     * A locked phrase leads to the upgrade flow. Otherwise the file is loaded into the sound pool
     * and played once loading completes; a missing file shows an error toast and is logged with
     * the guide's name and language.
     */
    internal fun onPhraseClick(item: PhraseItem) {
        if (item.locked) {
            onUpgradeClick()

        } else {
            val file = File(item.filePath)
            if (file.exists()) {
                val soundID = soundPool.load(item.filePath, 0)
                // Full volume on both channels, no loop, normal rate.
                soundPool.setOnLoadCompleteListener { pool, _, _ -> pool.play(soundID, 1f, 1f, 0, 0, 1f) }
                appPrompter.handlePhrasePlay()
                AnalyticsManager.getInstance().logPhrasebookPhraseClicked(item.sectionCommonName)
            } else {
                showGenericErrorToast()
                CrashLogger.getInstance().logException(IllegalStateException("Phrase file ${item.filePath} does not exist on the device! Guide: ${guide.commonName} ${guide.language}"))
            }
        }
    }

    internal fun onGuideClick(guide: Guide) {
        // Stops early when offline; the check is passed the error text to use.
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error)))
            return

        // The waiting dialog is shown before the background work opens the guide.
        showWaitingDialog()
        launch(ioContext) {
            openGuideInContainerApp(guide)
        }
    }

    /**
     * Needs both the package deal and the retrieved price info; without either it only shows an
     * error toast.
     */
    internal fun onUpgradeClick() {
        val packageDataModel = GuideManager.getInstance().currentPackageList.getPackageDataModel(phrasebookUnlimitedCouponId)
        val packageDeal = packageDataModel?.packageDeal
        if (packageDeal != null && packageIapInformation != null) {
            // Set before starting the purchase so onResume refreshes the content afterwards.
            refreshOnResume = true
            startActivity(PurchaseActivity.newPurchaseIntent(packageDeal, PurchaseSource.PHRASEBOOK, this))
        } else {
            showGenericErrorToast()
        }
    }

    internal fun onSectionChange(position: Int) {
        // Do not log phrasebook section views unless the user actually goes somewhere.
        // Screen rotation should not trigger the section view event.
        if (position == startPage && savedInstanceState != null) return

        var sectionCommonName: String = ""
        // Checked against the adapter size because sections may not be loaded yet; the name comes
        // from the section's first PhraseItem and stays empty if there is none.
        if (adapter.data.size > position) {
            val section = adapter.data[position]
            val phraseItem = section.value.firstOrNull { element -> element is PhraseItem } as PhraseItem?
            if (phraseItem != null) {
                sectionCommonName = phraseItem.sectionCommonName ?: ""
            }
        }

        // Logged on each page change apart from the restored start page.
        appPrompter.handlePhraseSectionView()
        AnalyticsManager.getInstance().logPhrasebookSectionViewed(sectionCommonName)

    }

    private fun onLanguageSelected(language: String) {
        // The language must be a key of the map, or the non-null assertion throws.
        val sections: List<Map.Entry<DataKey, List<Any>>> = targetLanguageToPhraseSections[language]!!.entries.toList()
        // The pager is only rebound when the sections really change, which avoids rebuilding tabs
        // when the same language is selected again.
        val differentSections = adapter.data != sections
        adapter.data = sections

        // Move the selected language to the top of the spinner, keeping the current listener.
        val onSpinnerListener = languageSpinner!!.onItemSelectedListener
        // The selected language sorts first and ties keep their order, because the adapter's sort
        // is stable. For example, de, fr, es with es selected becomes es, de, fr.
        spinnerAdapter!!.sort(Comparator<String> { first, second ->
            when {
                first == language -> -1
                second == language -> 1
                else -> 0
            }
        })
        // Position 0 is now the selected language.
        languageSpinner!!.setSelection(0)
        languageSpinner!!.onItemSelectedListener = onSpinnerListener

        // The page index is kept so switching languages stays on the same section position.
        val currentItem = pager.currentItem
        if (differentSections) {
            pager.adapter = adapter
            tabLayout.setViewPager(pager)
            adapter.notifyDataSetChanged()
        }

        pager.currentItem = currentItem
    }

    companion object {

        private const val KEY_GUIDE = "KEY_GUIDE"

        private const val KEY_TITLE = "KEY_TITLE"

        private const val KEY_SCREEN_NAME = "KEY_SCREEN_NAME"

        private const val KEY_START_PAGE = "KEY_START_PAGE"

        private const val KEY_START_LANGUAGE = "KEY_START_LANGUAGE"

        private const val KEY_PURCHASE_COMPLETED = "KEY_PURCHASE_COMPLETED"

        private const val CONTAINER_UPSELL_GUIDES_FILE_NAME_PREFIX = "co-up-guides-"

        internal val FREE_SECTION_INDEXES = setOf(0, 1)

        /**
         * Seven days in milliseconds, 604,800,000.
         */
        private val CONTAINER_UPSELL_GUIDES_UPDATE_INTERVAL = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS)

        /**
         * Date of the last major phrasebook content update: 05.07.2018 17:00 in 24-hour format.
         */
        @JvmField @SuppressLint("SimpleDateFormat")
        val LAST_MAJOR_CONTENT_UPDATE_DATE: Date = SimpleDateFormat("dd.MM.yyyy HH:mm").parse("05.07.2018 17:00")!!

        @JvmStatic
        fun hasPhrases(guideId: Int, language: Language): Boolean = try {
            val helper = DBHelperFactory.getHelper(guideId, DatabaseType.PHRASEBOOK)
            helper.phrasebookEntryDao.hasAny(language)
        } catch (e: SQLException) {
            false
        }

        @JvmStatic
        fun newIntent(title: String, guide: Guide, screenName: String, context: Context): Intent {
            return Intent(context, PhrasebookActivity::class.java).apply {
                putExtra(KEY_TITLE, title)
                putExtra(KEY_GUIDE, guide as Serializable)
                putExtra(KEY_SCREEN_NAME, screenName)
            }
        }

    }

}
