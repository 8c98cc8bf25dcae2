package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the purchase screen. It holds the item being bought (the original one, the main one
 * the screen was opened for, and the current target, which a valid coupon may replace by a
 * discounted item), checks coupons with the server ("has valid": coupons that make an item free,
 * or that point to a discounted product), redeems them, keeps coupon codes that came in through
 * deep links, shows the cover, and offers coupon entry and the restore of purchases. The screen
 * itself (layout, cards, prices) is the subclass's.
 */
public abstract class PurchaseFragment extends AbstractGuideBillingFragment {

    /** A purchase of the main item that can be restored instead of bought again. */
    public static class PendingRestore {
        private final String mInAppProductId;
        private final boolean mValue;

        public PendingRestore(String inAppProductId, boolean value) {
            mInAppProductId = inAppProductId;
            mValue = value;
        }

        public String getInAppProductId() {
            return mInAppProductId;
        }

        /** True for a paid (value) guide. */
        public boolean isValue() {
            return mValue;
        }
    }

    private static final Map<Integer, String> sGuideDeeplinkCouponCodes = new HashMap<>();
    private static String sUniversalDeeplinkCouponCode;

    /** Keeps a coupon code from a deep link for any guide opened next. Null clears it. */
    public static synchronized void setGuideDeeplinkCouponCode(String couponCode) {
        sUniversalDeeplinkCouponCode = couponCode;
    }

    /** Keeps a coupon code from a deep link for the guide. Null clears it. */
    public static synchronized void setGuideDeeplinkCouponCode(int guideId, String couponCode) {
        if (couponCode == null) {
            sGuideDeeplinkCouponCodes.remove(guideId);
        } else {
            sGuideDeeplinkCouponCodes.put(guideId, couponCode);
        }
    }

    protected static synchronized String getDeeplinkCoupon(int guideId) {
        return sGuideDeeplinkCouponCodes.get(guideId);
    }

    protected static synchronized String getDeeplinkUniversalCoupon() {
        return sUniversalDeeplinkCouponCode;
    }

    private PurchasableItem mOriginalPurchasableItem;
    private PurchasableItem mMainPurchasableItem;
    private PurchasableItem mPurchasableItem;
    private PurchaseSource mPurchaseSource;
    private PendingRestore mPendingRestore;
    private int mHasValidRequestsInProgress;

    // By in-app product id of the original item.
    private final Map<String, CouponResponse> mValidCouponResponses = new HashMap<>();
    private final Map<String, PurchasableItem> mDiscountedItems = new HashMap<>();
    private final Map<String, String> mCouponCodes = new HashMap<>();
    private final Map<String, Integer> mCouponIds = new HashMap<>();
    private final Map<String, String> mDiscountedCouponCodes = new HashMap<>();
    private final Map<String, Integer> mDiscountedCouponIds = new HashMap<>();

    //-- What the subclass provides

    /** Every item this screen offers; their coupons are checked. */
    protected abstract List<PurchasableItem> getAllPurchasableItems();

    protected abstract ImageView findCoverImage();

    /** A transformation of the cover image, or null. */
    protected abstract BitmapTransformation getCoverImageTransformation();

    public abstract String onGetCoverImageUrl(Context context);

    /** The "has valid coupon" request for the current target and the code (may be null). */
    protected abstract CouponRequest onCreateHasValidRequest(String code);

    /** The "has valid coupon" request for the item and the code (may be null), or null. */
    protected abstract CouponRequest onCreateHasValidRequest(PurchasableItem item, String code);

    /** The request that redeems the code for the current target. */
    public abstract CouponRequest getCouponRedemptionRequest(String redeemCode);

    /** A copy of the original item as the discounted product. */
    protected abstract PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem originalItem, String discountedItemId);

    protected abstract InAppPurchaseInformation getInAppPurchaseInfo();

    protected abstract TextView getDiscountTextView();

    protected abstract Button getPurchaseButton();

    protected abstract String getFreePurchaseConfirmationButtonText();

    /** Gets the item for free with a valid coupon. */
    protected abstract void retrieveProductForFree(String redeemCode, int couponId, PurchasableItem purchasableItem);

    /** Acts on a bought (or restored) item. */
    protected abstract void handlePurchasedItemType(PurchasableItem purchasedItem, boolean isRestored);

    /** Whether a coupon found valid without the user asking is announced. */
    protected abstract boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem original, int reason, String redeemCode);

    /** A purchase of the main item that can be restored, or null. */
    protected abstract PendingRestore checkForPendingRestore();

    protected abstract void handlePendingRestore(PendingRestore pendingRestore);

    /** Shows the items, prices and coupons. */
    protected abstract void updateViews();

    /** Shows what the second item saves against the first. */
    protected abstract void decorateDiscountView(PurchasableItem firstItem, PurchasableItem secondItem);

    //-- Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mOriginalPurchasableItem = (PurchasableItem) args.getSerializable(PurchaseActivity.KEY_PURCHASABLE_ITEM);
        PurchasableItem mainItem = (PurchasableItem) args.getSerializable(PurchaseActivity.KEY_MAIN_PURCHASABLE_ITEM);
        mMainPurchasableItem = mainItem != null ? mainItem : mOriginalPurchasableItem;
        mPurchasableItem = mMainPurchasableItem;
        mPurchaseSource = (PurchaseSource) args.getSerializable(PurchaseActivity.KEY_PURCHASE_SOURCE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadCover();

        View couponButton = getCouponButton();
        if (couponButton != null) {
            couponButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsManager.getInstance().logCouponClicked(getMainPurchasableItem());
                    promptForCouponCode();
                }
            });
        }

        View restorePurchaseButton = getRestorePurchaseButton();
        if (restorePurchaseButton != null) {
            restorePurchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES, getActivity()));
                }
            });
        }

        updateViews();
        doHasValidRequest();
        if (mMainPurchasableItem instanceof PackageDeal) {
            checkForPreAppliedCoupons((PackageDeal) mMainPurchasableItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPendingRestore = checkForPendingRestore();
        if (mPendingRestore != null) {
            handlePendingRestore(mPendingRestore);
        }
    }

    //-- Items

    public PurchasableItem getPurchasableItem() {
        return mPurchasableItem;
    }

    public void setPurchasableItem(PurchasableItem purchasableItem) {
        mPurchasableItem = purchasableItem;
    }

    public PurchasableItem getMainPurchasableItem() {
        return mMainPurchasableItem;
    }

    public PurchasableItem getOriginalPurchasableItem() {
        return mOriginalPurchasableItem;
    }

    public PurchaseSource getPurchaseSource() {
        return mPurchaseSource;
    }

    /** Keeps the discounted version of the original item; it becomes the target if the original was. */
    protected void setDiscountedPurchasableItem(PurchasableItem purchasableItem, PurchasableItem discountedItem) {
        mDiscountedItems.put(purchasableItem.getInAppProductId(), discountedItem);
        if (mPurchasableItem != null && mPurchasableItem.getInAppProductId().equals(purchasableItem.getInAppProductId())) {
            mPurchasableItem = discountedItem;
        }
    }

    /** The discounted version of the item with the product id, or null. */
    protected PurchasableItem getDiscountedPurchasableItem(String inAppProductId) {
        return mDiscountedItems.get(inAppProductId);
    }

    //-- Coupons

    /** The code of a coupon that makes the item free, or null. */
    protected String getCouponCode(String inAppProductId) {
        return mCouponCodes.get(inAppProductId);
    }

    protected int getCouponId(String inAppProductId) {
        Integer couponId = mCouponIds.get(inAppProductId);
        return couponId != null ? couponId : 0;
    }

    /** The code of a coupon that discounts the item, or null. */
    protected String getDiscountedCouponCode(String inAppProductId) {
        return mDiscountedCouponCodes.get(inAppProductId);
    }

    protected int getDiscountedCouponId(String inAppProductId) {
        Integer couponId = mDiscountedCouponIds.get(inAppProductId);
        return couponId != null ? couponId : 0;
    }

    /** The server's answer for a valid coupon of the item, or null. */
    protected CouponResponse getValidCouponResponse(String inAppProductId) {
        return mValidCouponResponses.get(inAppProductId);
    }

    @Override
    protected String getValidCouponCode(String inAppProductId) {
        String code = getCouponCode(inAppProductId);
        return code != null ? code : getDiscountedCouponCode(inAppProductId);
    }

    protected boolean isHasValidRequestInProgress() {
        return mHasValidRequestsInProgress > 0;
    }

    /** True when the main item was bought before and can be downloaded again. */
    protected boolean isPendingPaidRestore() {
        return mPendingRestore != null && mPendingRestore.isValue();
    }

    /** Checks the coupons of every item this screen offers. */
    protected void doHasValidRequest() {
        for (PurchasableItem item : getAllPurchasableItems()) {
            sendHasValidCouponRequest(item, null, false);
        }
    }

    /**
     * Checks a coupon code given to the screen for the package.
     *
     * @return true when there is such a code (its check is on its way)
     */
    protected boolean checkForPreAppliedCoupons(PackageDeal packageDeal) {
        String code = getArguments() != null ? getArguments().getString(PurchaseActivity.KEY_PRE_APPLIED_COUPON_CODE) : null;
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        sendHasValidCouponRequest(packageDeal, code, false);
        return true;
    }

    /**
     * Asks the server whether a coupon (the code, or one of the user's) is valid for the item. A
     * coupon that points to another product makes that discounted product the item's offer; any
     * other valid coupon makes the item free.
     *
     * @param interactive the user entered the code, so the outcome is always told
     */
    @Override
    protected void sendHasValidCouponRequest(final PurchasableItem item, final String couponCode, final boolean interactive) {
        if (item == null) {
            return;
        }
        CouponRequest request = onCreateHasValidRequest(item, couponCode);
        if (request == null) {
            return;
        }

        mHasValidRequestsInProgress++;
        if (interactive) {
            showWaitingDialog();
        }

        getNetworkManager().executeAsync(request, new ConnectionListener<CouponResponse>() {
            @Override
            public void onStart(Request<CouponResponse> request) {
            }

            @Override
            public void onCancel(Request<CouponResponse> request) {
                finishRequest(null);
            }

            @Override
            public void onFinish(Request<CouponResponse> request, CouponResponse response) {
                finishRequest(response);
            }

            @Override
            public void onError(Request<CouponResponse> request, Exception exception) {
                TwLog.w(PurchaseFragment.this.getClass(), "Coupon check failed", exception);
                finishRequest(null);
            }

            private void finishRequest(final CouponResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHasValidRequestsInProgress--;
                        if (isViewDestroyed() || !isAdded()) {
                            return;
                        }
                        if (interactive) {
                            dismissWaitingDialog();
                        }
                        onHasValidCouponResponse(item, couponCode, response, interactive);
                    }
                });
            }
        });
    }

    private void onHasValidCouponResponse(PurchasableItem item, String couponCode, CouponResponse response, boolean interactive) {
        boolean valid = response != null && response.isHttpStatusOk() && response.isApiStatusOK();
        if (!valid) {
            if (interactive) {
                getDialogManager().showError(response != null && !TextUtils.isEmpty(response.getMessage())
                        ? response.getMessage() : getString(R.string.coupon_invalid_message));
            }
            return;
        }

        String productId = item.getInAppProductId();
        String code = !TextUtils.isEmpty(response.getCode()) ? response.getCode() : couponCode;
        mValidCouponResponses.put(productId, response);

        if (!TextUtils.isEmpty(response.getDiscountProductId()) && !response.getDiscountProductId().equals(productId)) {
            mDiscountedCouponCodes.put(productId, code);
            mDiscountedCouponIds.put(productId, response.getCouponId());
            setDiscountedPurchasableItem(item, getDiscountedPurchasableItemClone(item, response.getDiscountProductId()));
        } else {
            mCouponCodes.put(productId, code);
            mCouponIds.put(productId, response.getCouponId());
        }

        updateViews();

        if (interactive && item == mItemToPurchase && mCouponCodes.containsKey(productId)) {
            confirmFreePurchase(item, code, response);
        } else if (interactive || shouldShowNonInteractionCouponValidMessage(item, 0, code)) {
            getDialogManager().showInfo(!TextUtils.isEmpty(response.getMessage())
                    ? response.getMessage() : getString(R.string.coupon_valid_message));
        }
    }

    /** The coupon makes the item the user is buying free: on confirmation it is got with the coupon. */
    private void confirmFreePurchase(final PurchasableItem item, final String code, final CouponResponse response) {
        getDialogManager().showQuestion(item.getTitle(), !TextUtils.isEmpty(response.getMessage())
                        ? response.getMessage() : getString(R.string.coupon_valid_message),
                getFreePurchaseConfirmationButtonText(), getString(R.string.dialog_cancel))
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mIsCouponRedeem = true;
                            retrieveProductForFree(code, response.getCouponId(), item);
                        }
                    }
                });
    }

    /**
     * The store reports the purchase of the current target: its order, token and date join the
     * item's store information, and the subclass records the bought item.
     */
    @Override
    public void onSuccessfulPurchase(final String sku, final String orderId, final String purchaseToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchasableItem item = getPurchasableItem();
                if (isViewDestroyed() || !isAdded() || item == null) {
                    return;
                }
                InAppPurchaseInformation info = getInAppPurchaseInfo();
                if (info == null) {
                    info = new InAppPurchaseInformation(item.getInAppProductId(), item.getTitle(), null, item.getFormattedPrice());
                }
                info.setOrderId(orderId);
                info.setPurchaseToken(purchaseToken);
                info.setPurchaseDate(new Date());
                info.setIsNewlyPurchased(true);
                onInAppInformationRetrieved(Collections.singletonList(info));
                handlePurchasedItemType(item, false);
            }
        });
    }

    /** Tells the server that the coupon was used for the current target. */
    protected void redeemCoupon(final String redeemCode) {
        CouponRequest request = getCouponRedemptionRequest(redeemCode);
        if (request == null) {
            return;
        }
        final PurchasableItem item = getPurchasableItem();
        final Context context = getApplicationContext();
        getNetworkManager().executeAsync(request, new ConnectionListener<CouponResponse>() {
            @Override
            public void onStart(Request<CouponResponse> request) {
            }

            @Override
            public void onCancel(Request<CouponResponse> request) {
            }

            @Override
            public void onFinish(Request<CouponResponse> request, CouponResponse response) {
                if (item != null) {
                    AnalyticsManager.getInstance().logCouponRedeem(context, item, redeemCode, response == null ? null : response.getStatus());
                }
                if (response == null || !response.isApiStatusOK()) {
                    TwLog.w(PurchaseFragment.this.getClass(), "Coupon " + redeemCode + " was not redeemed");
                    return;
                }
                // A redeemed coupon is used up.
                if (item != null) {
                    mCouponCodes.remove(item.getInAppProductId());
                }
            }

            @Override
            public void onError(Request<CouponResponse> request, Exception exception) {
                TwLog.w(PurchaseFragment.this.getClass(), "Coupon " + redeemCode + " was not redeemed", exception);
            }
        });
    }

    private void promptForCouponCode() {
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        input.setHint(R.string.coupon_code_hint);
        getDialogManager().showPromptUser(getString(R.string.coupon_code_title), null, input,
                getString(R.string.dialog_ok), getString(R.string.dialog_cancel), null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = input.getText().toString().trim();
                        if (which == DialogInterface.BUTTON_POSITIVE && !code.isEmpty()
                                && isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                            sendHasValidCouponRequest(getMainPurchasableItem(), code, true);
                        }
                    }
                });
    }

    //-- Views

    protected View getCouponButton() {
        return findViewById(R.id.PurchaseFragment_CouponButton);
    }

    protected View getRestorePurchaseButton() {
        return findViewById(R.id.PurchaseFragment_RestorePurchaseButton);
    }

    protected void showFooter(boolean show) {
        View footer = findViewById(R.id.PurchaseFragment_Footer);
        if (footer != null) {
            footer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void setStatusBarColor(int color) {
        if (getActivity() instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) getActivity()).setStatusBarColor(color);
        }
    }

    /** Shows, for each item, what its discounted version (if a coupon gave one) saves against it. */
    protected void decorateDiscountViews(List<PurchasableItem> items) {
        if (items == null) {
            return;
        }
        for (PurchasableItem item : items) {
            if (item != null) {
                decorateDiscountView(item, getDiscountedPurchasableItem(item.getInAppProductId()));
            }
        }
    }

    private void loadCover() {
        ImageView cover = findCoverImage();
        String url = getActivity() != null ? onGetCoverImageUrl(getActivity().getApplicationContext()) : null;
        if (cover == null || TextUtils.isEmpty(url)) {
            return;
        }
        RequestOptions options = new RequestOptions();
        BitmapTransformation transformation = getCoverImageTransformation();
        if (transformation != null) {
            options = options.transform(transformation);
        }
        Glide.with(cover).load(url).apply(options).into(cover);
    }
}
