package com.garsavex.activities.guide

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import com.garsavex.DataController
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.GuideStartActivity
import com.garsavex.activities.account.AccountActivity
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.activities.welcome.fetchImageInfo
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.analytics.PurchaseSource
import com.garsavex.guide.AcquireGuideSuccessfulEvent
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.guide.PackageDataModel
import com.garsavex.guide.PackageListUpdatedEvent
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Language
import com.garsavex.models.TransientGuide
import com.garsavex.view.GridSpacingItemDecoration
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * The GUIDES page of the start screen: the user's guides (with the notifications of the user's
 * packages) and the other guides of the current guide list, as cards of a
 * [GuideGridCardModelAdapter]. A guide the user can open starts it, any other guide opens its
 * purchase screen. Pull to refresh fetches the server's guide and package lists again.
 */
class GuideListFragment : StartListPageFragment(),
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
        BaseRecyclerViewAdapter.OnItemPopupMenuClickListener {

    private var adapter: GuideGridCardModelAdapter? = null
    override val pageAdapter get() = adapter

    override val contentViewResourceId = R.layout.fragment_guide_list

    override fun getTitle(resources: Resources): String =
        resources.getString(R.string.fragment_title_guides)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val columnCount = resources.getInteger(R.integer.guide_list_column_count)
        val guideAdapter = GuideGridCardModelAdapter(activity!!)
        guideAdapter.setOnItemPrimaryActionListener(this)
        guideAdapter.setOnItemPopupMenuClickListener(this)
        adapter = guideAdapter

        val list = view.findViewById<RecyclerView>(R.id.guide_list_recycler_view)!!.apply {
            layoutManager = GridLayoutManager(activity, columnCount).apply {
                spanSizeLookup = guideAdapter.newSpanSizeLookup(columnCount)
            }
            addItemDecoration(GridSpacingItemDecoration(
                columnCount,
                resources.getDimensionPixelSize(R.dimen.grid_view_item_divider),
                false))
            setAdapter(guideAdapter)
        }
        setUpPage(list, view.findViewById(R.id.guide_list_swipe_refresh), view.findViewById(R.id.guide_list_empty))
    }

    /** The package list is rebuilt after the guide list whenever the held guides or sales change. */
    fun onEventMainThread(event: PackageListUpdatedEvent) {
        repaint()
    }

    fun onEventMainThread(event: AcquireGuideSuccessfulEvent) {
        repaint()
    }

    override fun repaint() {
        val guideAdapter = adapter
        if (isViewDestroyed || !isAdded || guideAdapter == null) {
            return
        }
        val guideManager = GuideManager.getInstance()
        val guideList = guideManager.currentGuideList
        val items = mutableListOf<GuideGridCardModel>()

        val notifications = guideManager.currentPackageList.packages
            .filter { !it.notification.isNullOrBlank() }
            .map { PackageNotificationCardModel(it) }
        val myGuides = guideList.immutableMyGuidesList.map { GuideCardModel(it) }
        if (notifications.isNotEmpty() || myGuides.isNotEmpty()) {
            items.add(SectionHeaderCardModel(getString(R.string.guide_list_section_header_my_guide)))
            items.addAll(notifications)
            items.addAll(myGuides)
        }
        val otherGuides = guideList.immutableOtherGuidesList.map { GuideCardModel(it) }
        if (otherGuides.isNotEmpty()) {
            items.add(SectionHeaderCardModel(getString(R.string.guide_list_section_header_other_guides)))
            items.addAll(otherGuides)
        }

        guideAdapter.setCurrentUserId(UserAccountManager.getInstance().signedInUserId)
        guideAdapter.setDataSource(items)
        guideAdapter.notifyDataSetChanged()
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun refreshFromServer(userId: Long, language: Language) {
        AnalyticsManager.getInstance().logGuidesPulledToRefresh()
        GuideManager.getInstance().refreshServerListedGuides(userId, language)
        GuideManager.getInstance().refreshServerListedPackages(userId, language)
    }

    override fun onPrimaryAction(position: Int) {
        val item = adapter?.getItem(position)
        when (item) {
            is GuideCardModel -> onGuideClick(item.guideDataModel)
            is PackageNotificationCardModel -> onPackageNotificationClick(item.packageDataModel)
        }
    }

    override fun onPopupMenuItemClick(position: Int, menuItem: MenuItem) {
        val item = adapter?.getItem(position) as? GuideCardModel ?: return
        if (menuItem.itemId == R.id.action_copyright) {
            onCopyrightClick(item.guideDataModel)
        }
    }

    private fun onGuideClick(item: GuideDataModel) {
        val transientGuide = item.transientGuide
        if (transientGuide == null) {
            showGenericErrorToast()
            return
        }
        val signedInUserId = UserAccountManager.getInstance().signedInUserId
        val linkedUserId = item.linkedUserId
        if (linkedUserId != GuideDataModel.UNACQUIRED_GUIDE_LINKED_USER_ID
            && linkedUserId != 0L && linkedUserId != signedInUserId) {
            // Guide linked to another user
            ActivityHelper.lockOrientation(activity!!)
            dialogManager.showPromptUser(
                item.name,
                getString(R.string.sync_guide_linked_to_others_message,
                    "\n\n" + item.linkedUserEmails.joinToString("\n")),
                null,
                getString(R.string.signed_out_account_fragment_action_sign_in),
                getString(R.string.dialog_no_thanks),
                null
            ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(AccountActivity.newIntroIntent(activity))
                } else {
                    openPurchase(transientGuide)
                }
            }).setOnDismissListener { ActivityHelper.unlockOrientation(activity!!) }
        } else if (!item.isDeleted && item.isDownloaded && item.isAccessible(signedInUserId)) {
            openGuide(item, transientGuide)
        } else {
            openPurchase(transientGuide)
        }
    }

    private fun openPurchase(guide: TransientGuide) {
        startActivity(PurchaseActivity.newPurchaseIntent(guide, PurchaseSource.GUIDE_PURCHASE, activity!!))
    }

    private fun openGuide(item: GuideDataModel, guide: TransientGuide) {
        val guideManager = GuideManager.getInstance()
        // A held full guide whose stored key does not match was changed outside the app: it is
        // deleted and bought or restored again.
        if (resources.getBoolean(R.bool.enable_guide_sync) && item.isValue
            && item.key != guideManager.calculateGuideKey(item)) {
            ActivityHelper.lockOrientation(activity!!)
            dialogManager.showQuestion(
                null,
                getString(R.string.common_corrupt_data),
                getString(R.string.restore_purchase_fragment_restore_now),
                getString(R.string.dialog_cancel)
            ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteGuideAndOpenPurchase(item, guide)
                }
            }).setOnDismissListener { ActivityHelper.unlockOrientation(activity!!) }
            return
        }
        startActivity(GuideStartActivity.newIntent(guide, activity))
    }

    private fun deleteGuideAndOpenPurchase(item: GuideDataModel, guide: TransientGuide) {
        if (!isInternetConnectionAvailable(null)) {
            showGenericErrorToast()
            return
        }
        showWaitingDialog()
        launch(UI) {
            try {
                DataController.getInstance().deletePurchasedGuideAsync(listOf(item), true)
                dismissWaitingDialog()
                if (isViewDestroyed || !isAdded) {
                    return@launch
                }
                openPurchase(guide)
            } catch (e: Exception) {
                dismissWaitingDialog()
                showGenericErrorToast()
                handleExceptionOnUI(e)
            }
        }
    }

    private fun onPackageNotificationClick(item: PackageDataModel) {
        val isPhrasebook = item.couponId == resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)
        val signedInUserId = UserAccountManager.getInstance().signedInUserId
        val linkedUserId = item.linkedUserId
        if (linkedUserId != PackageDataModel.UNACQUIRED_PACKAGE_LINKED_USER_ID
            && signedInUserId == 0L && signedInUserId != linkedUserId) {
            // Package linked to an account while nobody is signed in
            ActivityHelper.lockOrientation(activity!!)
            dialogManager.showPromptUser(
                item.name,
                getString(R.string.sync_purchase_linked_to_others_message,
                    "\n\n" + item.linkedUserEmails.joinToString("\n")),
                null,
                getString(R.string.signed_out_account_fragment_action_sign_in),
                getString(R.string.dialog_no_thanks),
                null
            ).setOnClickListener(DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(AccountActivity.newIntroIntent(activity))
                } else {
                    item.packageDeal?.also {
                        startActivity(PurchaseActivity.newPurchaseIntent(
                            it, PurchaseSource.PACKAGE_PURCHASE, activity!!))
                    }
                }
            }).setOnDismissListener { ActivityHelper.unlockOrientation(activity!!) }
        } else if (isPhrasebook) {
            PhrasebookIntroActivity.show(activity!!)
        }
    }

    private fun onCopyrightClick(item: GuideDataModel) {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }
        val guide = item.transientGuide ?: return
        val applicationContext = applicationContext
        launch(UI) {
            try {
                val imageInfo = withContext(ioContext) { fetchImageInfo(guide, applicationContext) }
                if (isViewDestroyed || !isAdded) {
                    return@launch
                }
                if (imageInfo != null && imageInfo.isApiStatusOK()) {
                    dialogManager.showInfo(getString(R.string.common_copyright), imageInfo.author)
                } else {
                    showGenericErrorToast()
                }
            } catch (e: Exception) {
                showGenericErrorToast()
                handleExceptionOnUI(e)
            }
        }
    }
}
