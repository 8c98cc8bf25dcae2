package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.DownloadProgressHandler;
import com.garsavex.activities.MainActivity;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.CreateCouponRequest;
import com.garsavex.network.api.CreateCouponResponse;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.services.ServiceBindHelper;
import com.garsavex.services.download.DownloadService;
import com.garsavex.services.download.DownloadServiceConnection;
import com.garsavex.services.download.Mode;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * The base fragment for pages through which a user can buy guides
 * with in-app billing.
 */
public abstract class AbstractGuideBillingFragment extends AbstractFragment implements BillingListener {

    protected static final boolean DEBUG = false;

    /**
     * Bundle keys used to pass the created coupon model and a message to refreshAfterPurchase.
     */
    public static final String KEY_BOGO_COUPON_CREATE_MODEL = "KEY_BOGO_COUPON_CREATE_MODEL";
    public static final String KEY_GUIDE_BILLING_REFRESH_AFTER_PURCHASE_CREATED_COUPON_MODEL = "GuideBillingRefreshAfterPurchase_CreatedCouponModel";
    public static final String Key_GuideBillingRefreshAfterPurchase_Message = "GuideBillingRefreshAfterPurchase_Message";

    protected volatile PurchasableItem mItemToPurchase = null;
    protected boolean mIsCouponRedeem = false;

    private BillingProvider mBillingProvider;
    
    private ServiceBindHelper<DownloadService, DownloadService.LocalBinder> mAddGuideServiceBinder = null;
    private DownloadServiceConnection mAddGuideServiceConnection = null;
    protected boolean mPackageDealsEnabled;

    /**
     * activity tasks =========================================================
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageDealsEnabled = getResources().getBoolean(R.bool.enable_package_deals);
        mBillingProvider = BillingFactory.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAddGuideServiceBinder != null) {
            mAddGuideServiceBinder.doBindService();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing drops the binding; the next download request binds again through
        // bindAddGuideService.
        if (mAddGuideServiceBinder != null) {
            mAddGuideServiceBinder.doUnbindService();
            mAddGuideServiceConnection = null;
            mAddGuideServiceBinder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBillingProvider != null) {
            mBillingProvider.destroy();
        }
    }

    /**
     * purchase trigger =======================================================
     */

    private boolean checkGuideVersion() {
        UserSharedPreferences prefs = DataController.getInstance()
                .getUserSharedPreferences();
        // A stored guide version of 0 skips the check. Otherwise, a version above
        // max_guide_version_supported blocks the purchase. For example, with a maximum of 3, a
        // stored 4 shows the update dialog and returns false.
        if (prefs.getGuideVersion() != 0
                && prefs.getGuideVersion() > getResources().getInteger(
                R.integer.max_guide_version_supported)) {
            String title = getResources().getString(
                    R.string.dialog_app_outdated_title);
            String text = getResources().getString(
                    R.string.dialog_app_outdated_text);
            getDialogManager().showQuestion(title,
                    text, getResources().getString(R.string.common_update_now),
                    getResources().getString(R.string.dialog_app_outdated_upgrade_later))
                    .setOnClickListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    // Only the positive button opens the store; the other button just closes the
                    // dialog.
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        Intent i = ActivityHelper
                                .createPlayStoreIntent(getApplicationContext());
                        getActivity().startActivity(i);
                    } 
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Starts the in-app purchase of a guide
     * 
     * @param g
     *        The guide to purchase
     */
    public void startPurchase(Guide g) {
        ActivityHelper.lockOrientation(getActivity());
        // Stored before the checks, because the dialogs, coupon lookup and billing callbacks read
        // this field later. It is volatile because it is read from posted runnables and billing
        // callbacks.
        mItemToPurchase = g;

        if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
            showOfflineAlert();
            return;
        }

        if (!checkGuideVersion()) {
            return;
        }

        // check if the guide has already been bought
        GuideList gList = GuideManager.getInstance().getCurrentGuideList();
        // A guide counts as bought only if it is in the current list and accessible to the
        // signed-in user; the user is then offered a download instead of billing.
        if (gList.isValue(g.getGuideId())
                && gList.isAccessible(g.getGuideId(),
                        UserAccountManager.getInstance().getSignedInUserId())) {
            confirmDownloadDialog(getString(R.string.billing_already_bought),
                    false);
        } else {
            // send request to see if copon exist
            showWaitingDialog();
            // In this class the coupon code is always null and the request does nothing;
            // subclasses supply both.
            sendHasValidCouponRequest(g,
                    getValidCouponCode(mItemToPurchase.getInAppProductId()), true);
        }
    }

    /**
     * cleans up the billing process
     */
    public void cleanup() {
        dismissWaitingDialog();
    }

    /**
     * Starts the in-app purchase. Also disables the orientation change.
     */
    protected void startMarketBilling(PurchasableItem itemToPurchase) {
        ActivityHelper.lockOrientation(getActivity());
        // Recreated lazily because the factory may have returned null in onCreate. init runs
        // before every billing call to bind the provider to the current activity and listener.
        if (mBillingProvider == null) {
        	mBillingProvider = BillingFactory.getInstance();
        }
        mBillingProvider.init(getActivity(), this);
        mBillingProvider.startBilling(itemToPurchase);

        // Posted to the UI thread because this method may be called from a non-UI callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWaitingDialog();
            }
        });
    }

    /**
     * Starts the in-app purchase. Also disables the orientation change.
     */
    protected void startMarketBilling() {
        ActivityHelper.lockOrientation(getActivity());
        startMarketBilling(mItemToPurchase);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwLog.d(getClass(), "DDEBUG onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
        // The billing provider handles the result first; only results it does not consume reach
        // the superclass.
        if (mBillingProvider != null) {
            if (!mBillingProvider.handleOnActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * guide purchase ==========================================================
     */

    /**
     * Shows the dialog to confirm the guide download
     * 
     * @param message
     *        the display message
     * @param isCouponRedeem
     *        if the user redeemed a coupon code
     */
    protected void confirmDownloadDialog(final String message,
            final boolean isCouponRedeem) {
        ActivityHelper.lockOrientation(getActivity());
        mIsCouponRedeem = isCouponRedeem;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissWaitingDialog();

                String dialogmessage = message;
                String title = getString(R.string.billing_choice_title,
                        ((Guide) mItemToPurchase).getName());
                // A null or empty message falls back to the generic download text.
                if (dialogmessage == null || dialogmessage.length() == 0) {
                    dialogmessage = getString(R.string.service_download_dialog);
                }

                getDialogManager()
                        .showQuestion(
                                title,
                                dialogmessage,
                                getString(R.string.service_download_dialog_yes),
                                getString(R.string.service_download_dialog_no))
                        .setOnClickListener(new ConfirmDownloadListener(
                                isCouponRedeem));
            }
        });
    }

    /**
     * Downloads a bought guide if it has not already been downloaded
     */
    protected boolean executeConfirmedPremiumBasicGuideDownload()
            throws SQLException, NoSuchAlgorithmException {
        return downloadOrUpgradeBasicGuide();
    }

    /**
     * Redeem any pre-validated coupons if needed.
     */
    protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem itemToPurchase,
            boolean isCouponRedeem, boolean isNewGuide) {
        // The base class has no coupon handling; calling this without an override throws.
        throw new RuntimeException("Implement in a suclass!");
    }

    /**
     * Asks for confirmation to download the guide.
     * 
     */
    private class ConfirmDownloadListener implements
            DialogInterface.OnClickListener {

        private boolean mRedeemCoupon = false;

        public ConfirmDownloadListener(boolean couponRedeem) {
            mRedeemCoupon = couponRedeem;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    // MINI guides are downloaded directly and skip the upgrade and coupon path.
                    // All other types go through executeConfirmedPremiumBasicGuideDownload. Any
                    // failure is only logged, and the dialog closes without user feedback.
                    if (((Guide) mItemToPurchase).getProductType() == GuideProductType.MINI) {
                        downloadBasicGuide(((Guide) mItemToPurchase));
                    } else {
                        executeConfirmedPremiumBasicGuideDownload();
                    }
                } catch (Exception e) {
                    TwLog.e(getClass(), "guide purchase failed", e);
                }
            }

        }
    }

    // **** bill ****//
    @Override
    public void onSuccessfulPurchase(String inAppItemId) {
    }

    @Override
    public void onSuccessfulPurchase(String signedData,
            String signature, String inAppItemId) {
    }

    @Override
    public void onInvalidInAppPurchaseId() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogManager().showError(
                        getString(R.string.billing_error),
                        getString(mBillingProvider
                                .getResourceBillingNotSupported()));
                // cleanup only dismisses the waiting dialog, so this is safe to call when none is
                // showing.
                cleanup();
            }
        });
    }

    @Override
    public void onPurchaseError() {
        onPurchaseError(null);
    }
    
    @Override
    public void onPurchaseError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The provider's failure text comes first, with any extra detail on a new line.
                String msg = getString(mBillingProvider.getResourceBillingFailed());
                if (message != null) {
                    msg += "\n" + message;
                }
                getDialogManager().showError(getString(R.string.billing_error),
                        msg);
                cleanup();
            }
        });
    }

    @Override
    public void onPurchaseCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogManager().showError(
                        getString(R.string.billing_error),
                        getString(R.string.billing_cancelled));
                cleanup();
            }
        });
    }
    
    @Override
    public void onBillingNotSupported() {
        // Ignore the callback if the fragment is no longer active
        if (isViewDestroyed() || !isAdded()) {
            return;
        }
        
        TwLog.w(getClass(), "---> could not connect for billing check!");
        dismissWaitingDialog();
        // An open dialog is not replaced by the connection error.
        if (getDialogManager().isShowingDialog()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only show error if developer options are not enabled
                if (!DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled()) {
                    dismissWaitingDialog();
                    getDialogManager().showError(
                            getString(R.string.billing_error),
                            getString(R.string.billing_cannot_connect_message));
                }
            }
        });
    }

    /**
     * guide download =========================================================
     */

    /**
     * Downloads it if it has not already been downloaded.
     */
    protected boolean downloadOrUpgradeBasicGuide()
            throws NoSuchAlgorithmException, SQLException {
        ActivityHelper.lockOrientation(getActivity());
        // The coupon flag is used once and then reset, so a later download does not redeem again.
        boolean isnewGuide = downloadOrUpgrade(mItemToPurchase, mIsCouponRedeem);
        mIsCouponRedeem = false;
        return isnewGuide;
    }

    /**
     * Downloads it if it has not already been downloaded.
     */
    protected boolean downloadOrUpgrade(PurchasableItem itemToDownload,
            boolean isCouponRedeem) {
        ActivityHelper.lockOrientation(getActivity());

        // show download dialog
        runOnUiThread(new Runnable() {
            public void run() {
                showWaitingDialog();
            }
        });

        Guide g = (Guide) itemToDownload;
        GuideList currentGuideList = GuideManager.getInstance().getCurrentGuideList();
        // Whether the guide is new depends only on whether it is already in the current guide
        // list, not on access rights.
        boolean isNewGuide = !currentGuideList.isValue(g.getGuideId());

        // A guide already in the list gets Mode.download. A guide not in the list gets
        // Mode.upgrade, whatever its product type.
        if (!isNewGuide) {
            downloadPremiumGuide(g);
        } else if (g.getProductType() == GuideProductType.PREMIUM) {
            upgradeToPremiumGuide(g);
        } else {
            upgradeToBasicPaidGuide(g);
        }

        // Redeem coupon once the download has been requested
        executeRedeemCouponAfterConfirmedDownload(itemToDownload, isCouponRedeem, isNewGuide);
        // send download started intent
        Intent intent = new Intent();
        // Receivers read these three extras. The "guideId" extra carries the location id, and
        // "userId" carries the signed-in user id.
        intent.setAction("com.garsavex.intent.ACTION_PAID_DOWNLOAD");
        Bundle bundle = new Bundle();
        bundle.putInt("guideId", g.getLocationId());
        bundle.putLong("userId",
                UserAccountManager.getInstance().getSignedInUserId());
        bundle.putSerializable("language", g.getLanguage());
        intent.putExtras(bundle);
        getApplicationContext().sendBroadcast(intent);
        return isNewGuide;

    }

    /**
     * Downloads without any checks.
     * 
     * @param g
     *        the guide to download
     */
    public void downloadPreviewGuide(Guide g) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(g, Mode.download);
    }

    /**
     * Downloads without any checks.
     * 
     * @param g
     *        the guide to download
     */
    public void downloadBasicGuide(Guide g) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(g, Mode.download);
    }

    /**
     * Downloads without any checks.
     * 
     * @param g
     *        the guide to download
     */
    private void downloadPremiumGuide(Guide g) {
        ActivityHelper.lockOrientation(getActivity());

        postDownloadRequest(g, Mode.download);
    }

    /**
     * Upgrades without any checks.
     * 
     * @param g
     *        the guide to upgrade
     */
    private void upgradeToPremiumGuide(Guide g) {
        ActivityHelper.lockOrientation(getActivity());

        postDownloadRequest(g, Mode.upgrade);
    }

    /**
     * Upgrades without any checks.
     * 
     * @param g
     *        the guide to upgrade
     */
    private void upgradeToBasicPaidGuide(Guide g) {
        ActivityHelper.lockOrientation(getActivity());

        postDownloadRequest(g, Mode.upgrade);
    }

    /**
     * Downloads a paid map.
     * 
     * @param g
     *        The paid map's guide
     */
    public void downloadMap(Guide g) {
        ActivityHelper.lockOrientation(getActivity());

        postDownloadRequest(g, Mode.download_map, false);
    }

    /**
     * Deletes a guide and cancels its preview purchase reminders.
     * 
     * @param g
     *        The guide to delete
     */
    public void deleteGuide(Guide g) {
        ActivityHelper.lockOrientation(getActivity());

        // The delete request is only posted, but reminders are cancelled right away without
        // waiting for the service.
        postDownloadRequest(g, Mode.delete_guide, false);
        TwNotificationManager.cancelPreviewPurchaseReminders(getApplicationContext(), g, true);
    }

    /**
     * Cancels the pending download request.
     */
    public void cancelRequest() {
        runOnUiThread(new Runnable() {
            public void run() {
                bindAddGuideService(true);
                mAddGuideServiceConnection.cancelRequest();
            }
        });
    }

    /**
     * Sends the download request to the DownloadService.
     * 
     * @param guide
     *        The guide to update
     * @param mode
     *        The update mode to use
     */
    private void postDownloadRequest(final Guide guide, final Mode mode) {
        postDownloadRequest(guide, mode, false);
    }

    /**
     * Sends the download request to the DownloadService.
     * 
     * @param guide
     *        The guide to update
     * @param mode
     *        The update mode to use
     */
    private void postDownloadRequest(final Guide guide, final Mode mode, final boolean openGuideAfterDownload) {
        runOnUiThread(new Runnable() {
            public void run() {
                // bind service to start the add process
                bindAddGuideService(openGuideAfterDownload);
                // The connection is non-null here because bindAddGuideService creates it when it
                // is missing.
                mAddGuideServiceConnection.addGuide(guide, mode);
            }
        });
    }

    protected void sendHasValidCouponRequest(PurchasableItem item, String couponCode, boolean createCouponForProduct) {
    }

    protected String getValidCouponCode(String inAppProductId) {
        return null;
    }

    /**
     * Subclasses update their views with the data passed after a purchase.
     */
    public abstract void refreshAfterPurchase(Bundle data);

    public void refreshAfterFail(Bundle data){
        
    }

    /**
     * helper for coupon handling
     * 
     * @param progHandler
     *        the handler notified once the coupon has been created
     */
    private void createCouponForGuide(final DownloadProgressHandler progHandler) {
        if (mItemToPurchase == null) {
            return;
        }

        // The coupon is requested by location id with a PURCHASE acquisition type.
        CreateCouponRequest req = new CreateCouponRequest(
                getApplicationContext(), getLanguage(),
                ((Guide) mItemToPurchase).getLocationId(),
                CreateCouponRequest.AcquisitionType.PURCHASE);
        getAsync(req, new ConnectionListener<CreateCouponResponse>() {
            @Override
            public void onStart(Request<CreateCouponResponse> request) {
            }

            @Override
            public void onFinish(Request<CreateCouponResponse> request,
                    CreateCouponResponse result) {
                // A non-OK status, errors and cancellations are ignored, so the handler is only
                // called on success.
                if (!result.isApiStatusOK()) {
                    return;
                }

                Message msg = new Message();
                msg.obj = result.getModel();
                msg.what = 34;
                // The handler is called directly, not through sendMessage, so it runs on the
                // thread delivering the network callback.
                progHandler.handleMessage(msg);
            }

            @Override
            public void onError(Request<CreateCouponResponse> request,
                    Exception result) {
            }

            @Override
            public void onCancel(Request<CreateCouponResponse> request) {
            }
        });
    }

    /**
     * binds the add guide service
     * 
     * @param openGuideAfterDownload
     *        if the guide should be opened once the download has finished
     */
    private void bindAddGuideService(boolean openGuideAfterDownload) {
        // An existing binding is reused only when both binder and connection are present. The
        // open-after-download flag and the finished flag are only written when a new binding is
        // created, so a reused binding keeps the earlier setting.
        if (mAddGuideServiceBinder == null || mAddGuideServiceConnection == null) {

            DownloadProgressHandler progHandler = new DownloadProgressHandler(
                    this);

            UserSharedPreferences userData = DataController.getInstance().getUserSharedPreferences();
            userData.setOpenGuideAfterDownload(openGuideAfterDownload);
            // Cleared for each new binding so the handler starts from an unfinished download.
            userData.setGuideDownloadFinished(false);

            mAddGuideServiceConnection = new DownloadServiceConnection(
                    progHandler);
            mAddGuideServiceBinder = new ServiceBindHelper<DownloadService, DownloadService.LocalBinder>(
                    DownloadService.class, getActivity(),
                    mAddGuideServiceConnection);
            mAddGuideServiceBinder.doBindService();
        }
    }
    
    /**
     * Triggers a billing action to retrieve price information about the provided IAP SKUs.
     * 
     * @param inAppProductIds IAP SKUs (item IDs) to retrieve information for, if empty or null no action is taken
     */
    public void updateInAppPurchaseInformation(List<String> inAppProductIds) {
        updateInAppPurchaseInformation(inAppProductIds, mItemToPurchase);
    }
    
    /**
     * Triggers a IAP update for the provide SKUs. If a fallback item for reinitializing an
     * existing billing connection is provided, it will be assumed that an IAP request should
     * be executed if an item is specified - even if the item list empty. 
     * 
     * @param inAppProductIds List of SKUs to be considered for results
     * @param fallbackItem Item based on which a billing connection should be initialized
     */
    public void updateInAppPurchaseInformation(List<String> inAppProductIds, PurchasableItem fallbackItem) {
        // A null list always returns early. An empty list returns early only when there is no
        // fallback item; with one, the billing connection is still initialized and queried. The
        // callback is invoked directly with an empty list so a subclass waiting for prices always
        // gets an answer.
        if (inAppProductIds == null || (inAppProductIds.isEmpty() && fallbackItem == null)) {
            TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
            // Just call the callback directly with empty list to avoid unhandled state of subclass
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            return;
        }

        // Retries the factory in case creation in onCreate or startMarketBilling returned null.
        if (mBillingProvider == null) {
            // just in case the first initialization on startBilling() went awry...
            mBillingProvider = BillingFactory.getInstance();
        }
        if (mBillingProvider != null) {
            mBillingProvider.init(getActivity(), this);
            TwLog.i(getClass(), "Requesting IAP info for SKUs:\n" + StringUtils.join(inAppProductIds, '\n'));
            mBillingProvider.retrieveInAppPurchaseDetails(inAppProductIds);
        } else {
            // Just call the callback directly with empty list to avoid unhandled state of subclass
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            TwLog.e(getClass(), "mBillingProvider is null - skipping update of inapp purchase info");
        }
    }

    /**
     * Triggers the retrieval of the items the user has already purchased.
     */
    public void retrievePurchasedItems() {
        // Just in case the first initialization on startBilling() went awry...
        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }
        if (mBillingProvider != null) {
            mBillingProvider.init(getActivity(), this);
            mBillingProvider.retrievePurchasedItems();
        } else {
            // Ensure that callback is called even if an error occurs
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            TwLog.e(getClass(), "mBillingProvider is null - skipping update of inapp purchase info");
        }
    }
    
    @Override
    public void onItemAlreadyPurchased() {
        // do nothing
    }
    
    @Override
    public void onPurchasesConsumeResult(List<String> purchaseTokens, boolean resultOK) {
        // by default, do nothing
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInformations) {
        if (inAppInformations != null) {
            TwLog.i(getClass(), "Received IAP info:\n" + StringUtils.join(inAppInformations, '\n'));
        }
        
        // ignore if not attached
        if (!isAdded()) {
            return;
        }
        
        if (inAppInformations == null || inAppInformations.isEmpty()) {
            return;
        }
        
        // Only proceed to check for retrieved currency after sanity checks have been performed
        UserSharedPreferences userPrefs = DataController.getInstance().getUserSharedPreferences();
        String preferredCurrencyCode = userPrefs.getPreferredCurrencyCode();
        // Only the first entry with a usable currency code decides. Empty codes are skipped, and
        // codes that Currency rejects are logged before the next entry is tried. For example, with
        // preferred "EUR" and entries with codes "" and "USD", the first is skipped, "USD" is
        // stored as the billing currency, and package deals may be refreshed.
        for (InAppPurchaseInformation inAppInformation : inAppInformations) {
            String currencyCode = inAppInformation.getCurrencyCode();
            if (TextUtils.isEmpty(currencyCode)) {
                continue;
            }
            try {
                currencyCode = Currency.getInstance(currencyCode).getCurrencyCode();
                // A match with the preferred currency ends the check without storing anything; a
                // mismatch stores the billing currency once and stops.
                if (currencyCode.equals(preferredCurrencyCode)) {
                    return;
                } else {
                    userPrefs.setUserBillingCurrencyCode(currencyCode);
                    refreshPackageDealsWithPriceIfNeeded();
                    return;
                }
            } catch (IllegalArgumentException exc) {
                // if currency is not supported by device, handle accordingly
                TwLog.w(getClass(), "currency code for purchase is not ISO 4217 compliant: " + currencyCode);
            }
        }
    }
    
    /**
     * Refreshes the server listed {@link PackageDeal}s if none of the cached ones carries
     * price information yet, provided that in-app purchases are supported and the special
     * offers page is part of the start screen.
     */
    private void refreshPackageDealsWithPriceIfNeeded() {
        Resources res = getResources();
        if (!res.getBoolean(R.bool.in_app_purchases_supported)) {
            return; // ignore if we have disabled price information and therefore package deals
        }
        // Check if start screen pages contain the "package deals" entry
        String[] pages = res.getStringArray(R.array.start_screen_pages);
        boolean showPackagesDeals = false;
        for (String page : pages) {
            // Needs an exact match with the enum constant name in the start screen pages array.
            if (MainActivity.StartScreenPage.SPECIAL_OFFERS.name().equals(page)) {
                showPackagesDeals = true;
                break;
            }
        }
        
        if (!showPackagesDeals) {
            return;
        }
        
        // refresh package deals if prices are currently unsupported
        Language lang = getLanguage();
        GuideManager manager = GuideManager.getInstance();
        boolean priceIsAlreadySet = false;
        // Refreshes only when no cached deal has a currency, so an empty cache also triggers a
        // refresh.
        for (PackageDeal packageDeal : manager.getCachedServerListedPackages(lang)) {
            if (!TextUtils.isEmpty(packageDeal.getCurrency())) {
                priceIsAlreadySet = true;
                break;
            }
        }
        if (!priceIsAlreadySet) {
            long userId = UserAccountManager.getInstance().getSignedInUserId();
            manager.refreshServerListedPackagesAsync(userId, lang);
        }
    }

}
