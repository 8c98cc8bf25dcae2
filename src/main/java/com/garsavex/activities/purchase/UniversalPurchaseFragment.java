/*
 * Shows a purchase screen for one guide or one package deal as a stack of product cards: single
 * guide, decoy package, unlimited package, gift unlimited and phrasebook. onCreate captures the
 * undiscounted items, ownership and the upgrade case. onCreateView inflates and orders the cards,
 * starts coupon checks and calls updateViews, which sets every card's visibility, title and price
 * from three sources: store price info in mInAppPurchaseInfo, data-model ownership and coupon
 * responses. Store lookups refill that map and call updateViews again. Card clicks start market
 * billing, coupon redemption, free preview, restore or deletion, and results return as EventBus
 * events handled on the main thread.
 */
package com.garsavex.activities.purchase;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.activities.fragments.SingleGuideAppContainerUpSellFragment;
import com.garsavex.activities.guide.SearchGuidesActivity;
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity;
import com.garsavex.ads.AbstractAd;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdRequest;
import com.garsavex.ads.AdType;
import com.garsavex.ads.OnAdChangedStatusListener;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.AcquirePackageFailedEvent;
import com.garsavex.guide.AcquirePackageSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.OnGuideDeletedTask;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the ad listener interfaces so the interstitial requested in onCreate reports back
 * here. The fragment stays registered on the default EventBus from onCreate to onDestroy, so
 * acquisition and restore results reach it even while it is stopped.
 */
public class UniversalPurchaseFragment extends PurchaseFragment implements OnAdChangedStatusListener, AdListener {

    /**
     * Store price and purchase info keyed by in-app product id. It starts empty in onCreate and is
     * filled only by onInAppInformationRetrieved, so every lookup can return null until the store
     * answers. Its first non-null entry also decides the currency in getStoreCurrencyCode.
     */
    private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;
    private View mPreviewInfoContainer;
    /**
     * Cached server-listed copy of the guide that is currently selected. setTransientGuide
     * replaces it whenever a Guide becomes the purchasable or discounted item, and acquisition,
     * logging and price copying read it.
     */
    private TransientGuide mTransientGuide;
    private View mSingleGuideCard;
    private View mSingleGuideCardAction;
    private View mUnlimitedPackageCard;
    private View mDecoyPackageCard;
    private View mDecoyPackageCardAction;
    private TextView mSingleGuideCardPrice;
    private TextView mSingleGuideCardPricePerGuide;
    private TextView mUnlimitedPackageCardTitle;
    private TextView mUnlimitedPackageCardSubtitle;
    private TextView mUnlimitedPackageCardPrice;
    private TextView mUnlimitedPackageCardPricePerGuide;
    private TextView mDecoyPackageCardTitle;
    private TextView mDecoyPackageCardPrice;
    private TextView mDecoyPackageCardPricePerGuide;
    private Button mPurchaseButton;
    private Button mFreePreview;
    private Button mDeleteGuide;
    private String mCoverAuthor;
    private View mCopyrightInfo;
    private View mUnlimitedPackageCardAction;
    private View mGiftUnlimitedPackageCard;
    private View mGiftUnlimitedPackageCardAction;
    private TextView mGiftUnlimitedPackageCardPrice;
    private TextView mGiftUnlimitedPackageCardPricePerGuide;
    /**
     * Becomes true in refreshAfterPurchase when the download-finished result arrives. onAdClosed
     * reads it to decide whether to open the guide once the interstitial goes away. It is volatile
     * and written through a synchronized setter.
     */
    private volatile boolean mIsDownloadFinished;
    /**
     * Undiscounted gift package captured in onCreate. It is passed as-is to the gift activity and
     * to discount decoration, while getGiftUnlimitedPackage may return a discounted clone instead.
     */
    private PackageDeal mOriginalGiftUnlimitedPackage;
    private View mPhrasebookPackageCard;
    private View mPhrasebookPackageCardAction;
    /**
     * Deal that stands in as the single-guide card when the screen is about a package, so there is
     * no real guide. Its title, description, price and currency fill that card when original is
     * null.
     */
    private PackageDeal mFakeSingleGuide;
    private TextView mPhrasebookPackageCardPricePerGuide;
    private TextView mPhrasebookPackageCardPrice;
    /**
     * The mOriginal* package fields keep the items as first seen. The getX accessors return a
     * discounted clone in their place when the base class holds one, so coupon ids, coupon codes
     * and discount lookups always key on these original in-app ids.
     */
    private PackageDeal mOriginalPhrasebookPackage;
    private PackageDeal mOriginalDecoyPackage;
    private PackageDeal mOriginalUnlimitedPackage;
    /**
     * Main item when it is a Guide, otherwise null. Many paths dereference it for coupon lookups,
     * so guide-only flows such as preview, acquisition and restore logging rely on it being set.
     */
    private Guide mOriginalGuide;
    /**
     * Set once the single guide card's info has been expanded. After that, a free preview click on
     * a MINI guide starts the preview directly, without the confirmation dialog.
     */
    private boolean mFreeInfoExpanded;
    private TextView mPhrasebookPackageCardTitle;
    /**
     * Divisor for the phrasebook per-language price, read from a resource integer. With a price of
     * 20.00 and a count of 4, the card shows 5.00 per language.
     */
    private int mPhrasebookDiscountCalculationLanguageCount;
    /**
     * All five cards in a fixed order, built at the end of onCreateView. Back handling, card
     * expansion and the visible-card scan in updateViews iterate it.
     */
    private List<View> mProductCards;
    private ViewGroup mContentContainer;
    /**
     * Divisor for the unlimited and gift per-guide price. It is computed once in onCreate from the
     * cached server guide count, so a list refreshed later does not change it.
     */
    private int mDiscountCalculationGuideCount;
    /**
     * Coupon code from a deep link for this particular guide. It is preferred over the universal
     * code in the coupon check and cleared after it is redeemed, so it is not sent twice.
     */
    private String mDeeplinkCouponCode;
    private String mDeeplinkUniversalCouponCode;
    private Ad mInterstitial;
    /**
     * True when the guide is already accessible to the signed-in user and downloaded in this
     * language. It changes titles, skips the ad request, hides free preview and allows the delete
     * button.
     */
    private boolean mIsUpgrade;
    private boolean mIsMiniapp;
    /**
     * Records whether the latest ItemPurchasedEvent was for a PackageDeal. While it stays true,
     * each onResume redraws the cards.
     */
    private boolean mShouldRefresh;
    private boolean mEnableDeletion;
    /**
     * Lets the pending-restore prompt appear at most once per visible session. It is true from
     * onCreate and cleared after the prompt path runs or when the fragment stops.
     */
    private boolean mIsFirstPendingRestoreCheck;
    /**
     * Scratch list reused by updateViews, which rebuilds it from the cards that end up visible.
     */
    private List<View> mVisibleProductCards = new ArrayList<>(4);

    /**
     * Resolves, before any view exists, everything updateViews later compares against: the
     * original items, the deep-link coupons and whether this is an upgrade. It also requests an
     * interstitial for a first-time guide purchase.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInAppPurchaseInfo = new HashMap<>();
        this.mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);
        // getCommunicatedLocationNumber turns the size of the cached guide list for this language
        // into the per-guide divisor. An empty cache still goes through that helper, so the
        // divisor depends on its mapping of zero.
        this.mDiscountCalculationGuideCount = ViewHelper.getCommunicatedLocationNumber(GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size());
        this.mPhrasebookDiscountCalculationLanguageCount = getResources().getInteger(R.integer.phrasebook_discount_calculation_language_count);

        // Phones are pinned to portrait for the whole screen. Tablets keep free rotation, apart
        // from the temporary locks taken around dialogs and purchases.
        if (DeviceInfo.getFormFactor() == FormFactor.PHONE) {
            Activity activity = getActivity();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ActivityHelper.lockOrientation(activity);
        }

        setDownloadFinished(false);
        // Registration happens in onCreate rather than onResume, so results of acquisitions
        // started here still arrive after the user leaves and comes back.
        EventBus.getDefault().register(this);

        // Prepare data
        mIsFirstPendingRestoreCheck = true;
        PurchasableItem mainPurchasableItem = getMainPurchasableItem();
        // The phrasebook original is kept only when the main item is a PackageDeal whose coupon id
        // equals the phrasebook coupon resource. Otherwise it stays null, which hides the
        // phrasebook card in updateViews.
        mOriginalPhrasebookPackage =
                mainPurchasableItem instanceof PackageDeal && ((PackageDeal)mainPurchasableItem).getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) ?
                        (PackageDeal) mainPurchasableItem : null;
        mOriginalGuide = mainPurchasableItem instanceof Guide ? (Guide) mainPurchasableItem : null;
        // The getters fill these same fields from the package data models while the fields are
        // still null, so these assignments only store what the getters already cached. A model
        // that is missing leaves the field null.
        mOriginalUnlimitedPackage = getUnlimitedPackage();
        mOriginalDecoyPackage = getDecoyPackage();
        mOriginalGiftUnlimitedPackage = getGiftUnlimitedPackage();
        mFakeSingleGuide = getFakeSingleGuide();
        // Deep-link coupons are read only when the screen is about a guide. Package screens keep
        // both codes null.
        mDeeplinkCouponCode = mOriginalGuide != null ? getDeeplinkCoupon(mOriginalGuide.getGuideId()) : null;
        mDeeplinkUniversalCouponCode = mOriginalGuide != null ? getDeeplinkUniversalCoupon() : null;

        GuideManager gsm = GuideManager.getInstance();
        GuideList guideList = gsm.getCurrentGuideList();
        // The upgrade case requires three things: a guide screen, access for the signed-in user
        // and a local download in the current language. Owning a guide that is not downloaded
        // still counts as a purchase screen.
        mIsUpgrade = mOriginalGuide != null && guideList.isAccessible(mOriginalGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()) && guideList.isDownloaded(mOriginalGuide.getGuideId(), getLanguage());

        if (mIsUpgrade) {
            // In an upgrade, a PREMIUM guide gets the upgrade-from-preview title and any other
            // type gets the upgrade-from-basic title.
            setTitle(mOriginalGuide.getProductType() == GuideProductType.PREMIUM ? R.string.data_mgmt_download_btn_upgrade_from_preview : R.string.data_mgmt_download_btn_upgrade_from_basic_free);
        } else if (mOriginalGuide != null) {
            // Only load ads for actual purchases
            new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_DOWNLOAD, mOriginalGuide, this, getActivity()).execute();
        }

        // Deletion requires a guide screen and the resource flag. updateViews also requires
        // mIsUpgrade before it shows the button.
        this.mEnableDeletion = mOriginalGuide != null && getResources().getBoolean(R.bool.enable_guide_deletion);
    }

    /**
     * Items offered for purchase. A screen opened for the phrasebook package offers only that
     * package. Otherwise the list holds the current guide and each available package, in the order
     * guide, unlimited, decoy, gift, with discounted clones where the getters return them. Both
     * branches return a new mutable list.
     */
    @Override
    protected List<PurchasableItem> getAllPurchasableItems() {
        // The equality check against the original phrasebook deal keeps this branch for phrasebook
        // screens only, even though getPhrasebookPackage may return a discounted clone.
        if(mOriginalPhrasebookPackage != null && getOriginalPurchasableItem().equals(mOriginalPhrasebookPackage)) {
            return new ArrayList<>(Collections.singletonList((PurchasableItem)getPhrasebookPackage()));
        }
        List<PurchasableItem> purchasableItemList = new ArrayList<>();
        if(getGuide() != null) {
            purchasableItemList.add(getGuide());
        }
        if(getUnlimitedPackage() != null) {
            purchasableItemList.add(getUnlimitedPackage());
        }
        if(getDecoyPackage() != null) {
            purchasableItemList.add(getDecoyPackage());
        }
        if(getGiftUnlimitedPackage() != null) {
            purchasableItemList.add(getGiftUnlimitedPackage());
        }
        return purchasableItemList;
    }

    /**
     * Consumes back presses to collapse an open card first. It returns true only when a card other
     * than the always-expanded phrasebook card had its info visible. A second back press then
     * leaves the screen.
     */
    @Override
    public boolean onBackPressed() {
        // Collapse an expanded product card instead of leaving
        for (View productCard : mProductCards) {
            // The phrasebook card is skipped because onCreateView expands it permanently. Counting
            // it would make back never leave phrasebook screens.
            if (productCard != mPhrasebookPackageCard && productCard.findViewById(R.id.info).getVisibility() == View.VISIBLE) {
                onProductCardExpandClicked(productCard);
                return true;
            }
        }
        return false;
    }

    @Override
    protected ImageView findCoverImage() {
        return (ImageView) findViewById(R.id.PurchaseFragment_Cover);
    }

    @Override
    protected BitmapTransformation getCoverImageTransformation() {
        // The cover image is shown without any Glide transformation.
        return null;
    }

    /**
     * Clears the references to card views inflated in onCreateView before the base class drops the
     * view tree.
     */
    @Override
    public void onDestroyView() {
        mPurchaseButton = null;
        mSingleGuideCard = null;
        mSingleGuideCardPrice = null;
        mSingleGuideCardPricePerGuide = null;
        mUnlimitedPackageCard = null;
        mUnlimitedPackageCardTitle = null;
        mUnlimitedPackageCardPrice = null;
        mUnlimitedPackageCardPricePerGuide = null;
        mGiftUnlimitedPackageCard = null;
        mGiftUnlimitedPackageCardPrice = null;
        mGiftUnlimitedPackageCardPricePerGuide = null;
        mDecoyPackageCard = null;
        mDecoyPackageCardTitle = null;
        mDecoyPackageCardPrice = null;
        mDecoyPackageCardPricePerGuide = null;
        mDeleteGuide = null;
        mFreePreview = null;
        super.onDestroyView();
    }

    /**
     * Analytics screen for the main item: upgrade or purchase for guides, package purchase for
     * deals, and null for any other type.
     */
    @Override
    protected ScreenView getScreenView() {
        PurchasableItem mainPurchasableItem = getMainPurchasableItem();
        if(mainPurchasableItem instanceof Guide) return mIsUpgrade ? StaticScreenView.GUIDE_UPGRADE : StaticScreenView.GUIDE_PURCHASE;
        if(mainPurchasableItem instanceof PackageDeal) return StaticScreenView.PACKAGE_PURCHASE;
        return null;
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate. Events posted after this no longer reach the
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Decides whether the cards need redrawing after a purchase elsewhere. A package purchase
     * redraws at once when the fragment is user-visible. Otherwise the flag makes onResume redraw
     * later. Guide purchases clear the flag.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ItemPurchasedEvent event) {
        this.mShouldRefresh = event.getType().equals(PackageDeal.class);
        if (mShouldRefresh && getUserVisibleHint()) {
            updateViews();
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume, not only the first one.
        AnalyticsManager.getInstance().logScreenView(getScreenView(), getActivity());
        if(!mShouldRefresh) return;
        updateViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // After the user leaves the screen, a later pending-restore check does not prompt again.
        mIsFirstPendingRestoreCheck = false;
    }

    /**
     * Builds the coupon check for whichever item is currently selected, which may be a discounted
     * clone.
     */
    @Override
    protected CouponRequest onCreateHasValidRequest(String code) {
        PurchasableItem item = getPurchasableItem();
        return onCreateHasValidRequest(item, code);
    }

    /**
     * Builds a HAS_VALID coupon request. A guide uses its own language and guide id. A package
     * uses the fragment's language and 0 in the id slot. It returns null when the view is gone,
     * the fragment is detached or the item is neither type, so callers must handle null.
     */
    @Override
    protected CouponRequest onCreateHasValidRequest(PurchasableItem item, String code){
        if(isViewDestroyed() || !isAdded()) return null;
        CouponRequest request = null;

        if(item instanceof Guide) {
            Guide guide = (Guide) item;
            request = new CouponRequest(getApplicationContext(), guide.getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, guide.getGuideId(), guide.getInAppProductId(), code);
        }
        else if(item instanceof PackageDeal) {
            PackageDeal packageDeal = (PackageDeal) item;

            request = new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, 0, packageDeal.getInAppProductId(), code);
        }

        return request;
    }

    /**
     * True only when a coupon response exists for the main item's in-app id, has API status OK and
     * is not marked never-redeem. Before any check has answered, the response is null and the
     * result is false.
     */
    private boolean hasValidCouponGuideForFree() {
        CouponResponse response = getValidCouponResponse(getMainPurchasableItem().getInAppProductId());
        return response != null && response.isApiStatusOK() && !response.isNeverRedeem();
    }

    /**
     * Recomputes visibility, titles and price texts of all cards from ownership, store info and
     * coupon state, and queues store lookups for ids without info. It runs after view creation,
     * store answers, purchases, restores and list updates. A single guide, decoy or unlimited card
     * hidden here is never shown again by this method. Only the gift and phrasebook cards are
     * switched both ways.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void updateViews() {
        // FLOOR rounds positive prices down, so a computed share is shown at or below its exact
        // value.
        final RoundingMode ROUNDING_MODE = RoundingMode.FLOOR;

        PurchasableItem baseItem = getMainPurchasableItem();
        Guide mainGuide = baseItem instanceof Guide ? (Guide) baseItem : null;

        GuideDataModel ourService = getGuideDataModel();
        // original is the selected guide, which may be a discounted clone. It falls back to the
        // main guide when the selection is a package, for example after a decoy card click.
        Guide original = getGuide();

        PackageDeal original_package = getPackageDeal();
        // These coupon flags compare the current package deal with resource ids. They tell which
        // package card stands for the item that was chosen.
        boolean isUnlimitedCoupon = original_package != null && getResources().getInteger(R.integer.unlimited_package_coupon_id) == original_package.getCouponId();
        boolean isDecoyCoupon = original_package != null && getResources().getInteger(R.integer.decoy_package_coupon_id) == original_package.getCouponId();
        boolean isPhrasebookCoupon = original_package != null && getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) == original_package.getCouponId();

        if(original == null) {
             original = mainGuide;
        }

        // A phrasebook selection ignores the other packages: their models and deals become null,
        // which hides their cards below. The phrasebook data model is read only in that case, so
        // phrasebookValue stays false on other screens.
        PackageDataModel decoyModel = isPhrasebookCoupon ? null : getDecoyPackageDataModel();
        PackageDeal decoy_package = isPhrasebookCoupon ? null : getDecoyPackage();
        PackageDataModel unlimitedModel = isPhrasebookCoupon ? null : getUnlimitedPackageDataModel();
        PackageDeal unlimited_package = isPhrasebookCoupon ? null : getUnlimitedPackage();
        PackageDeal gift_unlimited_package = isPhrasebookCoupon ? null : getGiftUnlimitedPackage();
        PackageDeal phrasebook_package = getPhrasebookPackage();
        PackageDataModel phrasebookModel = isPhrasebookCoupon ? getPhrasebookPackageDataModel() : null;

        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

        // Each info is null until the store has answered for that product id. A null info leads
        // either to a queued lookup or to a fallback price.
        InAppPurchaseInformation originalInfo = original != null ? mInAppPurchaseInfo.get(original.getInAppProductId()) : null;
        InAppPurchaseInformation decoyInfo = decoy_package != null ? mInAppPurchaseInfo.get(decoy_package.getInAppProductId()) : null;
        InAppPurchaseInformation unlimitedInfo = unlimited_package != null ? mInAppPurchaseInfo.get(unlimited_package.getInAppProductId()) : null;
        InAppPurchaseInformation giftUnlimitedInfo = gift_unlimited_package != null ? mInAppPurchaseInfo.get(gift_unlimited_package.getInAppProductId()) : null;
        InAppPurchaseInformation phrasebookInfo = phrasebook_package != null ? mInAppPurchaseInfo.get(phrasebook_package.getInAppProductId()) : null;

        // Paid means the store reports a purchase date. Value means the data model links the item
        // to the signed-in user. For the guide, the model must also report isValue.
        boolean ourServicePaid = originalInfo != null && originalInfo.getPurchaseDate() != null;
        boolean ourServiceValue = ourService != null && ourService.isValue() && ourService.getLinkedUserId() == signedInUserId;
        // A guide that a coupon makes free counts like an owned one for the button and card rules
        // below.
        boolean ourServiceValueForFree = hasValidCouponGuideForFree();

        boolean decoyPaid = decoyInfo != null && decoyInfo.getPurchaseDate() != null;
        boolean decoyValue = decoyModel != null && decoyModel.getLinkedUserId() == signedInUserId;

        boolean unlimitedPaid = unlimitedInfo != null && unlimitedInfo.getPurchaseDate() != null;
        boolean unlimitedValue = unlimitedModel != null && unlimitedModel.getLinkedUserId() == signedInUserId;

        boolean phrasebookValue = phrasebookModel != null && phrasebookModel.getLinkedUserId() == signedInUserId;
        boolean phrasebookPaid = phrasebookInfo != null && phrasebookInfo.getPurchaseDate() != null;

        // Delete shows only for a guide in the upgrade case with deletion enabled.
        mDeleteGuide.setVisibility(mainGuide != null && mIsUpgrade && mEnableDeletion ?  View.VISIBLE : View.GONE);

        // Free preview is offered only for a PREMIUM guide that is not an upgrade and is neither
        // owned, paid, free by coupon nor covered by an owned unlimited package.
        mFreePreview.setVisibility((mainGuide != null &&
                        (mainGuide.getProductType() == GuideProductType.PREMIUM &&
                                !unlimitedValue && !mIsUpgrade && !ourServiceValue && !ourServicePaid && !ourServiceValueForFree)) ?
                        View.VISIBLE : View.GONE);

        View restoreButton = getCouponButton();
        if (restoreButton != null) {
            // The coupon button hides once the item the screen is about is owned, paid or free by
            // coupon. The guide, unlimited and decoy cases are each checked against their own
            // flags.
            restoreButton.setVisibility((original != null && (ourServiceValue || ourServicePaid || ourServiceValueForFree))
                    || (isUnlimitedCoupon && (unlimitedValue || unlimitedPaid))
                    || (isDecoyCoupon && (decoyValue || decoyPaid)) ? View.GONE : View.VISIBLE);
        }

        View restorePurchaseButton = getRestorePurchaseButton();
        if (restorePurchaseButton != null) {
            // Uses the same rule as the coupon button, so both buttons always share visibility.
            restorePurchaseButton.setVisibility((original != null && (ourServiceValue || ourServicePaid || ourServiceValueForFree))
                    || (isUnlimitedCoupon && (unlimitedValue || unlimitedPaid))
                    || (isDecoyCoupon && (decoyValue || decoyPaid)) ? View.GONE : View.VISIBLE);
        }


        // Collects product ids that still lack store info. They are requested in one batch at the
        // end of this method.
        List<String> in_apps = new ArrayList<>(3);


        // For a MINI guide outside the upgrade case, the decoy card sells the guide itself. Its
        // title therefore reads as the basic guide once the guide or unlimited is covered, and as
        // the unlock-features offer otherwise.
        if(original != null && (original.getProductType() == GuideProductType.MINI && !mIsUpgrade)) {
            this.mDecoyPackageCardTitle.setText((ourServiceValue || ourServicePaid || ourServiceValueForFree || unlimitedValue  || unlimitedPaid) ?  getString(R.string.billing_choice_title, getString(R.string.guide_type_mini)) : getString(R.string.purchase_action_title_unlock_features)
                    );
        }
        else {
            mDecoyPackageCardTitle.setText(getString(R.string.guide_purchase_decoy_package_title));
        }
        mUnlimitedPackageCardTitle.setText(getString(R.string.guide_purchase_unlimited_package_title));
        mUnlimitedPackageCardSubtitle.setVisibility(View.VISIBLE);

        //HIDE SINGLE GUIDE CASE
        if ( isPhrasebookCoupon || ( original == null && ((isDecoyCoupon && (decoyPaid || decoyValue)) || (isUnlimitedCoupon && (unlimitedPaid || unlimitedValue))))) {
            this.mSingleGuideCard.setVisibility(View.GONE);
        }
        else {
                // Not yet covered: the card shows a price, or queues a lookup when there is no
                // info yet.
                if (!ourServiceValue && !ourServicePaid && !ourServiceValueForFree) {
                    // Without store info, a MINI guide's own card shows the free text and no
                    // total, since the paid version is sold on the decoy card. Any guide's id is
                    // queued so the next pass can show prices.
                    if (original != null && originalInfo == null) {
                        if (original.getProductType() == GuideProductType.MINI && !mIsUpgrade) {
                            this.mSingleGuideCardPricePerGuide.setText(StringUtils.capitalize(getString(R.string.data_mgmt_upgrade_button_free_price)));
                            this.mSingleGuideCardPrice.setVisibility(View.GONE);
                        }
                        in_apps.add(original.getInAppProductId());
                    } else {
                        // Here either original is null or its info exists. For a MINI guide
                        // outside the upgrade case, the price goes into the decoy card's fields,
                        // matching the swapped click ids set in onCreateView.
                        TextView singleGuidePricePerGuide = original != null && (original.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? this.mDecoyPackageCardPricePerGuide : mSingleGuideCardPricePerGuide;
                        TextView singleGuidePrice = original != null && (original.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? mDecoyPackageCardPrice : mSingleGuideCardPrice;
                        // With no guide, the fake deal's stored price and currency fill the card.
                        // A guide uses its store price in the store currency.
                        double price = original != null ? originalInfo.getUnformattedPrice() : mFakeSingleGuide.getPrice();
                        String currency = original != null ? getStoreCurrencyCode() : mFakeSingleGuide.getCurrency();
                        // getStoreCurrencyCode can return null when no info exists and no
                        // preferred currency is stored, in which case the texts are left
                        // unchanged.
                        if (currency != null) {
                            // The same formatted price serves as total and per-item text, because
                            // a single guide is one item. A price of 2.99 shows 2.99 twice.
                            String formatPrice = PriceDecorationHelper.formatPrice(price, currency, ROUNDING_MODE, true);
                            singleGuidePrice.setText(getString(R.string.guide_purchase_price_total_template, formatPrice));
                            singleGuidePricePerGuide.setText(formatPrice + " / " + getString(R.string.purchase_price_item));
                        }
                    }
                } else {
                    // Covered guide: a MINI guide's free card disappears once the guide or
                    // unlimited is covered, since there is nothing left to preview.
                    if (original != null && original.getProductType() == GuideProductType.MINI
                            && (ourServiceValue || ourServicePaid || ourServiceValueForFree || unlimitedPaid || unlimitedValue) && !mIsUpgrade) {
                        this.mSingleGuideCard.setVisibility(View.GONE);
                    }
                    TextView singleGuidePricePerGuide = original != null && (original.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? this.mDecoyPackageCardPricePerGuide : mSingleGuideCardPricePerGuide;
                    TextView singleGuidePrice = original != null && (original.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? mDecoyPackageCardPrice : mSingleGuideCardPrice;
                    // The text says purchased only when the guide is linked to the user without a
                    // coupon and unlimited is not owned or paid. Every other covered case reads as
                    // free.
                    singleGuidePricePerGuide.setText(StringUtils.capitalize(getString(ourServiceValue && !ourServiceValueForFree && !unlimitedPaid && !unlimitedValue
                            ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price)));
                    singleGuidePrice.setVisibility(View.GONE);
                }
            }

            //HIDE DECOY CASE
            if ((original != null && original.getProductType() == GuideProductType.MINI && !mIsUpgrade)) {
                //DONOTHING
            }
            else if (decoy_package == null || (!isDecoyCoupon && ((original != null && (ourServiceValue || ourServicePaid || ourServiceValueForFree || unlimitedValue || unlimitedPaid))
                    || (isUnlimitedCoupon && (unlimitedValue || unlimitedPaid))))) {
                this.mDecoyPackageCard.setVisibility(View.GONE);
            } else if ((decoyValue || decoyPaid)) {
                // Owned decoy reads as purchased and is not clickable. A paid but unlinked decoy
                // reads as free and stays clickable, so tapping it can link it.
                this.mDecoyPackageCardPricePerGuide.setText(StringUtils.capitalize(getString((decoyValue ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price))));
                mDecoyPackageCardPrice.setVisibility(View.GONE);
                this.mDecoyPackageCardAction.setClickable(!decoyValue);
            } else {
                // A price comes from store info. In the miniapp it can also come from the deal's
                // own non-zero price and currency. Otherwise the id is queued for a store lookup.
                if (decoyInfo != null || (mIsMiniapp && decoy_package.getPrice() != 0 && decoy_package.getCurrency() != null)) {
                    double decoyPrice = decoyInfo != null ? decoyInfo.getUnformattedPrice() : (mIsMiniapp ? decoy_package.getPrice() : 0);
                    String currency = decoyInfo != null ? decoyInfo.getCurrencyCode() : mIsMiniapp ? decoy_package.getCurrency() : getStoreCurrencyCode();
                    mDecoyPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template, PriceDecorationHelper.formatPrice(decoyPrice, currency, ROUNDING_MODE, true)));
                    // The per-use price divides the total by the deal's uses per client. A total
                    // of 9.99 over 5 uses gives 1.998, which is shown rounded down.
                    this.mDecoyPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(decoyPrice / decoy_package.getUsesPerClient(), currency, ROUNDING_MODE, true) + " / " + getString(R.string.purchase_price_item));
                } else {
                    in_apps.add(decoy_package.getInAppProductId());
                }
            }


            //HIDE UNLIMITED CASE
            if (unlimited_package == null || (!isUnlimitedCoupon && ((original != null && (ourServiceValue || ourServicePaid || ourServiceValueForFree || unlimitedValue || unlimitedPaid))
                    || (isDecoyCoupon && (decoyValue || decoyPaid))))) {
                mUnlimitedPackageCard.setVisibility(View.GONE);
            } else if ((unlimitedValue || unlimitedPaid)) {
                this.mUnlimitedPackageCardPricePerGuide.setText(StringUtils.capitalize(getString((unlimitedValue ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price))));
                mUnlimitedPackageCardPrice.setVisibility(View.GONE);
                // An owned or paid unlimited drops its best-offer highlight, since the price is no
                // longer shown.
                mUnlimitedPackageCard.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);
                this.mUnlimitedPackageCardAction.setClickable(!unlimitedValue);
            } else {
                if (unlimitedInfo != null || (mIsMiniapp && unlimited_package.getPrice() != 0 && unlimited_package.getCurrency() != null)) {
                    double unlimitedPrice = unlimitedInfo != null ? unlimitedInfo.getUnformattedPrice() : (mIsMiniapp ? unlimited_package.getPrice() : 0);
                    String currency = unlimitedInfo != null ? unlimitedInfo.getCurrencyCode() : mIsMiniapp ? unlimited_package.getCurrency() : getStoreCurrencyCode();
                    // The per-guide price divides by mDiscountCalculationGuideCount. A total of
                    // 49.99 with a count of 50 gives 0.9998, shown rounded down.
                    double price_per_guide = unlimitedPrice / mDiscountCalculationGuideCount;
                    mUnlimitedPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template, PriceDecorationHelper.formatPrice(unlimitedPrice, currency, ROUNDING_MODE, true)));
                    mUnlimitedPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(price_per_guide, currency, ROUNDING_MODE, true) + " / " + getString(R.string.purchase_price_item));
                } else {
                    in_apps.add(unlimited_package.getInAppProductId());
                }
            }

            // The gift card appears only on guide screens where the signed-in user owns unlimited
            // and a gift deal exists. A price is shown once store info exists; before that the
            // card is visible and its id is queued.
            if ( gift_unlimited_package == null || !unlimitedValue || mOriginalGuide == null) {
                mGiftUnlimitedPackageCard.setVisibility(View.GONE);
            }
            else {
                if (giftUnlimitedInfo != null) {
                    mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
                    double unlimitedPrice = giftUnlimitedInfo.getUnformattedPrice();
                    String currency = getStoreCurrencyCode();
                    // The gift price uses the same per-guide divisor as unlimited, but always in
                    // the store currency.
                    double price_per_guide = unlimitedPrice / mDiscountCalculationGuideCount;
                    mGiftUnlimitedPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template, PriceDecorationHelper.formatPrice(unlimitedPrice, currency, ROUNDING_MODE, true)));
                    mGiftUnlimitedPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(price_per_guide, currency, ROUNDING_MODE, true) + " / " + getString(R.string.purchase_price_item));
                } else {
                    mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
                    in_apps.add(gift_unlimited_package.getInAppProductId());
                }

            }

            if(phrasebook_package != null) {
                this.mPhrasebookPackageCardTitle.setText(phrasebook_package.getTitle());
            }

            // The phrasebook card shows only when the screen opened for the phrasebook package.
            if ( mOriginalPhrasebookPackage == null || phrasebook_package == null) {
                mPhrasebookPackageCard.setVisibility(View.GONE);
            }
            else {

                // Owned or paid phrasebook hides the total and reads purchased or free. As with
                // the other packages, only the paid but unlinked case stays clickable.
                if (phrasebookValue || phrasebookPaid) {
                    this.mPhrasebookPackageCard.setVisibility(View.VISIBLE);
                    this.mPhrasebookPackageCardPrice.setVisibility(View.GONE);
                    this.mPhrasebookPackageCardPricePerGuide.setText(StringUtils.capitalize(getString((phrasebookValue ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price))));
                    this.mPhrasebookPackageCardAction.setClickable(!phrasebookValue);
                }
                else if (phrasebookInfo != null || (mIsMiniapp && phrasebook_package.getPrice() != 0 && phrasebook_package.getCurrency() != null)) {
                    this.mPhrasebookPackageCard.setVisibility(View.VISIBLE);
                    this.mPhrasebookPackageCardPrice.setVisibility(View.VISIBLE);
                    double decoyPrice = phrasebookInfo != null ? phrasebookInfo.getUnformattedPrice() : (mIsMiniapp ? phrasebook_package.getPrice() : 0);
                    String currency = phrasebookInfo != null ? phrasebookInfo.getCurrencyCode() : mIsMiniapp ? phrasebook_package.getCurrency() : getStoreCurrencyCode();
                    // Per-language price: total divided by the resource language count. For
                    // example, 19.99 over 5 gives 3.998, shown rounded down.
                    double price_per_language = decoyPrice / mPhrasebookDiscountCalculationLanguageCount;
                    mPhrasebookPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template, PriceDecorationHelper.formatPrice(decoyPrice, currency, ROUNDING_MODE, true)));
                    mPhrasebookPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(price_per_language, currency, ROUNDING_MODE, true) + " / " + getString(R.string.common_language));
                } else {
                    mPhrasebookPackageCardPrice.setVisibility(View.VISIBLE);
                    mPhrasebookPackageCardTitle.setText(phrasebook_package.getTitle());
                    this.mPhrasebookPackageCard.setVisibility(View.VISIBLE);
                    in_apps.add(phrasebook_package.getInAppProductId());
                }

            }

            // Once the item the screen is about is covered, only the gift package can still carry
            // a discount, so it alone is decorated. Otherwise the guide, decoy and unlimited
            // originals go through the base class's list decoration.
            if((original != null && (ourServiceValue || ourServicePaid || ourServiceValueForFree))
                    || ((isUnlimitedCoupon && (unlimitedValue || unlimitedPaid)) ||
                    (isDecoyCoupon && (decoyValue || decoyPaid)))) {
                if(gift_unlimited_package != null) {
                    decorateDiscountView(mOriginalGiftUnlimitedPackage, getDiscountedPurchasableItem(mOriginalGiftUnlimitedPackage.getInAppProductId()));
                }
            } else {
                decorateDiscountViews(Arrays.asList((PurchasableItem) mOriginalGuide, mOriginalDecoyPackage, mOriginalUnlimitedPackage));
            }
            // The phrasebook discount is drawn only while the package is not yet owned or paid, so
            // it does not overwrite the purchased text.
            if(mOriginalPhrasebookPackage != null && !phrasebookValue && !phrasebookPaid) {
                decorateDiscountView(mOriginalPhrasebookPackage, getDiscountedPurchasableItem(mOriginalPhrasebookPackage.getInAppProductId()));
            }

        // The store answers through onInAppInformationRetrieved, which calls this method again.
        // Each pass queues only ids whose info is still missing.
        updateInAppPurchaseInformation(in_apps);


        // Checks for a valid coupon on the guide unless it is owned or already free. The deep-link
        // guide code wins over the universal one and either may be null. The check is skipped
        // while a dialog is open or a request is in flight, so repeated redraws do not stack
        // requests.
        if (original != null && !ourServiceValue && !ourServiceValueForFree && !getDialogManager().isShowingDialog() && !isHasValidRequestInProgress()) {
            sendHasValidCouponRequest(original, mDeeplinkCouponCode != null ? mDeeplinkCouponCode : mDeeplinkUniversalCouponCode, false);
        }

        // Rebuilt on every pass from the final visibilities above, in mProductCards order.
        mVisibleProductCards.clear();

        for(View v : mProductCards) {
            if(v.getVisibility() == View.VISIBLE) {
                mVisibleProductCards.add(v);
            }
        }

        // A lone visible card loses its divider, because nothing follows it.
        if(mVisibleProductCards.size() == 1) {
            mVisibleProductCards.get(0).findViewById(R.id.list_item_divider).setVisibility(View.GONE);
        }

        // The footer shows when free preview, the coupon button or delete is visible. The
        // restore-purchase button is not part of this check.
        showFooter((mFreePreview != null && mFreePreview.getVisibility() == View.VISIBLE) || (restoreButton != null && restoreButton.getVisibility() == View.VISIBLE) || (mDeleteGuide != null && mDeleteGuide.getVisibility() == View.VISIBLE));
    }

    /**
     * Currency of the first non-null store entry. HashMap iteration order is unspecified, so this
     * relies on all entries sharing one store currency. With no entries, it falls back to the
     * user's preferred currency, which may be null.
     */
    private String getStoreCurrencyCode() {
        for (InAppPurchaseInformation info : mInAppPurchaseInfo.values()) {
            if(info != null) {
                return info.getCurrencyCode();
            }
        }
        return DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
    }

    /**
     * Draws a struck-through old price next to the new one on the card that shows secondItem.
     * firstItem is the original and secondItem the discounted variant. Nothing is drawn when
     * either price is zero or no card matches.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void decorateDiscountView(PurchasableItem firstItem, PurchasableItem secondItem) {
        if(firstItem == null || secondItem == null) return;
        InAppPurchaseInformation firstItemInfo = mInAppPurchaseInfo.get(firstItem.getInAppProductId());
        InAppPurchaseInformation secondItemInfo = mInAppPurchaseInfo.get(secondItem.getInAppProductId());
        TextView targetText, targetTotalPriceText;

        Guide original = secondItem instanceof Guide ? (Guide) secondItem : null;
        PackageDeal original_package = secondItem instanceof PackageDeal ? (PackageDeal) secondItem : null;
        boolean isUnlimitedCoupon = original_package != null && getResources().getInteger(R.integer.unlimited_package_coupon_id) == original_package.getCouponId();
        boolean isDecoyCoupon = original_package != null && getResources().getInteger(R.integer.decoy_package_coupon_id) == original_package.getCouponId();
        boolean isGiftUnlimitedCoupon = original_package != null && getResources().getInteger(R.integer.gift_unlimited_package_coupon_id) == original_package.getCouponId();
        boolean isPhrasebookCoupon = original_package != null && getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) == original_package.getCouponId();


        // Without store info, only package deals fall back to their own price. A guide without
        // info yields 0 and suppresses the decoration. A discounted package clone has price 0
        // until the store answers.
        double oldPrice = firstItemInfo != null ? firstItemInfo.getUnformattedPrice() : ((isUnlimitedCoupon || isDecoyCoupon || isGiftUnlimitedCoupon || isPhrasebookCoupon) ? ((PackageDeal)firstItem).getPrice() : 0);
        double newPrice = secondItemInfo != null ? secondItemInfo.getUnformattedPrice() : ((isUnlimitedCoupon || isDecoyCoupon || isGiftUnlimitedCoupon || isPhrasebookCoupon) ? ((PackageDeal)secondItem).getPrice() : 0);


        // Uses the preferred currency with EUR as the fallback, not getStoreCurrencyCode, so it
        // can differ from the currency used in updateViews.
        String currency = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        if(currency == null) {
            currency = "EUR";
        }

        if(original != null) {
            // The target choice mirrors updateViews: a MINI guide outside the upgrade case uses
            // the decoy card's fields. A package that matches no known coupon id leaves the
            // targets null.
            targetTotalPriceText = original.getProductType() == GuideProductType.MINI && !mIsUpgrade ? mDecoyPackageCardPricePerGuide : mSingleGuideCardPricePerGuide;
        }
        else if(isUnlimitedCoupon) {
            targetTotalPriceText = mUnlimitedPackageCardPricePerGuide;
        }
        else if(!isDecoyCoupon){
            targetTotalPriceText = isGiftUnlimitedCoupon ? mGiftUnlimitedPackageCardPricePerGuide :  (isPhrasebookCoupon ? mPhrasebookPackageCardPricePerGuide : null);
        }
        else {
            targetTotalPriceText = mDecoyPackageCardPricePerGuide;
        }

        if(original != null) {
            targetText = original.getProductType() == GuideProductType.MINI && !mIsUpgrade ? mDecoyPackageCardPrice : mSingleGuideCardPrice;
        }
        else if(isUnlimitedCoupon) {
            targetText = mUnlimitedPackageCardPrice;
        }
        else if(!isDecoyCoupon){
            targetText = isGiftUnlimitedCoupon ? mGiftUnlimitedPackageCardPrice : (isPhrasebookCoupon ? mPhrasebookPackageCardPrice : null);
        }
        else {
            targetText = mDecoyPackageCardPrice;
        }


        if (oldPrice != 0 && newPrice != 0 && targetTotalPriceText != null && targetText != null) {
            final RoundingMode ROUNDING_MODE = RoundingMode.FLOOR;

            String oldP = PriceDecorationHelper.formatPrice(oldPrice, currency, ROUNDING_MODE, true);
            String newP = PriceDecorationHelper.formatPrice(newPrice, currency, ROUNDING_MODE, true);

            // Two spaces pad the front and separate the prices. With oldP "9.99" and newP "4.99",
            // the string is 12 characters long. The span runs from index 1 to 12-4-1=7, striking "
            // 9.99 " and leaving the new price plain.
            final String sourceString = "  " + oldP + "  " + newP;
            final SpannableStringBuilder str = new SpannableStringBuilder(sourceString);

            str.setSpan(new StrikethroughSpan(), 1, sourceString.length() - newP.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // EDITABLE buffer keeps the span attached to the text view.
            targetText.setText(str, TextView.BufferType.EDITABLE);

            String itemSingular = getString(R.string.purchase_price_item);

            if(original == null) {
                // The per-item divisor depends on the package: unlimited and gift use the guide
                // count, phrasebook the language count, decoy its uses per client. For example,
                // 24.99 with 5 uses shows 4.998 rounded down, per item.
                String divisor = PriceDecorationHelper.formatPrice(newPrice / (!(isUnlimitedCoupon || isGiftUnlimitedCoupon) ? (isPhrasebookCoupon ? mPhrasebookDiscountCalculationLanguageCount : original_package.getUsesPerClient()) : mDiscountCalculationGuideCount), currency, ROUNDING_MODE, true) + " / " +
                        getString(isPhrasebookCoupon ? R.string.common_language : R.string.purchase_price_item);
                targetTotalPriceText.setText(divisor);
            } else {
                // A discounted guide is one item, so the per-item text simply repeats the new
                // price.
                targetTotalPriceText.setText(newP + " / " + itemSingular);
            }
        }
    }

    @Override
    protected InAppPurchaseInformation getInAppPurchaseInfo() {
        // Store info for the current selection, or null until the store answers for it.
        return mInAppPurchaseInfo.get(getPurchasableItem().getInAppProductId());
    }


    /**
     * Handles a store lookup answer. Each entry is cached by product id, its formatted price is
     * copied onto the matching guide or package, and the cards are redrawn. An empty or null
     * answer only logs and keeps earlier info. A detached fragment stops after the base class has
     * seen the data.
     */
    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> information) {
        if(information == null || information.isEmpty()) {
            TwLog.w(getClass(), "Could not retrieve in-app purchase information!");
            return;
        }
        super.onInAppInformationRetrieved(information);

        if (!isAdded()) {
            TwLog.w(getClass(), "Fragment already detached from Activity!");
            return;
        }

        PackageDeal unlimitedPackage = getUnlimitedPackage();
        PackageDeal decoyPackage = getDecoyPackage();
        PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
        PackageDeal phrasebookPackage = getPhrasebookPackage();
        Guide guide = getGuide();

        // Each entry updates at most one item, the first whose id matches in the order guide,
        // unlimited, decoy, gift, phrasebook. The ids compared are those of the current, possibly
        // discounted, objects.
        for (InAppPurchaseInformation infoEntry : information) {
            mInAppPurchaseInfo.put(infoEntry.getInAppProductId(), infoEntry);
            if (guide != null && infoEntry.getInAppProductId().equals(guide.getInAppProductId())) {
                // A guide's price goes onto the transient guide, which acquisition later uses, not
                // onto the selected Guide object.
                getTransientGuide().setFormattedPrice(infoEntry.getPrice());
            } else if (unlimitedPackage != null && infoEntry.getInAppProductId().equals(unlimitedPackage.getInAppProductId())) {
                unlimitedPackage.setFormattedPrice(infoEntry.getPrice());
            }
            else if (decoyPackage != null && infoEntry.getInAppProductId().equals(decoyPackage.getInAppProductId())) {
                decoyPackage.setFormattedPrice(infoEntry.getPrice());
            }
            else if (giftUnlimitedPackage != null && infoEntry.getInAppProductId().equals(giftUnlimitedPackage.getInAppProductId())) {
                giftUnlimitedPackage.setFormattedPrice(infoEntry.getPrice());
            }
            else if(phrasebookPackage != null && infoEntry.getInAppProductId().equals(phrasebookPackage.getInAppProductId())) {
                phrasebookPackage.setFormattedPrice(infoEntry.getPrice());
                // The phrasebook description is rebuilt here because its intro may contain a
                // %PRICE% token that needs the new price.
                updatePackageProductDescription(phrasebookPackage);
            }
        }
        updateViews();
    }

    /**
     * Reacts to a billing result code in the bundle. Nothing happens when no guide is selected, so
     * package purchases do not pass through here.
     */
    @Override
    public void refreshAfterPurchase(Bundle bundle) {
        Guide guide = getGuide();
        if(guide == null) {
            return;
        }
        int toast = bundle.getInt("GuideBillingRefreshAfterPurchase_Message");
        switch (toast) {
            // Code 22 runs the guide deletion task on the thread-pool executor, off the main
            // thread.
            case 22: {
                OnGuideDeletedTask task = new OnGuideDeletedTask(guide, (AbstractFragmentActivity) getActivity());
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            case 25:
                // Code 25 marks the download as finished first, so an interstitial that closes
                // later can still open the guide through onAdClosed.
                setDownloadFinished(true);
                boolean adShown = mInterstitial != null && mInterstitial.isShown();

                // Opening the guide is left to onAdClosed while an ad is showing, and skipped for
                // upgrades. An upgrade just finishes the activity.
                if (!mIsUpgrade && !adShown) {
                    Intent intent = ActivityHelper.createCoverflowIntent(this, guide);
                    intent.putExtra("KEY_FIRST_OPEN", true);
                    startActivity(intent);
                }
                if(!adShown) {
                    GuideList list = GuideManager.getInstance().getCurrentGuideList();
                    if (list.isPurchased(mTransientGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
                        // The advertisement prompt text depends on whether a coupon code exists
                        // for the original guide.
                        AppPrompter.showTripcloudAdvertisement(getActivity(), getString(getCouponCode(mOriginalGuide.getInAppProductId()) != null ?  R.string.tripcloud_advertisement_message_guide_coupon_redemption : R.string.tripcloud_advertisement_message_guide_purchase));
                    }
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Single click handler for every card and footer button, dispatched by view id. The ids of the
     * card action views are reassigned in onCreateView, and for MINI guides outside the upgrade
     * case they are swapped. All actions require a connection, and the check returns before the
     * base class sees the click.
     */
    @Override
    public void onClick(final View v) {
        if(!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
            return;
        }

        super.onClick(v);

        PurchasableItem baseItem = getMainPurchasableItem();
        Guide original = baseItem instanceof Guide ? (Guide) baseItem : null;
        PackageDeal original_package = getPackageDeal();
        // activeTarget is the selected guide, or the main guide while a package is selected.
        Guide activeTarget = getGuide();

        if (activeTarget == null) {
            activeTarget = original;
        }

        switch (v.getId()) {
            case R.id.copyright_info: {
                getDialogManager().showInfo(getString(R.string.common_copyright), mCoverAuthor);
                break;
            }
            // On package screens this card is the fake single guide and opens the guide search
            // instead. For a MINI guide outside the upgrade case, this id belongs to the decoy
            // card's action, which sells the guide itself.
            case R.id.single_guide_card: {
                if (original == null) {
                     startActivity(SearchGuidesActivity.newIntent(getActivity()));
                     finish();
                    return;
                }

                setPurchasableItem(activeTarget);

                if (mIsUpgrade) {
                    AnalyticsManager.getInstance().logUpgradeClicked(activeTarget);
                } else {
                    AnalyticsManager.getInstance().logPurchaseClicked(activeTarget);
                }

                // A pending paid restore asks for download confirmation. A guide that a coupon
                // makes free is acquired without the store. Everything else goes through market
                // billing.
                boolean isRestore = isPendingPaidRestore();
                boolean isRedeemCoupon = hasValidCouponGuideForFree();
                if (isRedeemCoupon || isRestore) {
                    if(isRestore) {
                        confirmDownloadDialog(getString(R.string.restore_purchase_fragment_download_prompt, activeTarget.getTitle()), false);
                    }
                    else {
                        startPurchase(activeTarget);
                    }
                } else {
                    startMarketBilling(activeTarget);
                }
                break;
            }
            case R.id.decoy_package_card:
            {
                PackageDeal current_package = null;

                // The screen's own deal is used when it is the decoy, since it may be a discounted
                // clone. Otherwise the decoy getter supplies one. With neither, the user gets the
                // error toast.
                if(original_package != null && original_package.getCouponId() == getResources().getInteger(R.integer.decoy_package_coupon_id)) {
                    current_package = original_package;
                }
                if(current_package == null) {
                    current_package = getDecoyPackage();
                }

                if(current_package == null) {
                    showGenericErrorToast();
                    return;
                }

                setPurchasableItem(current_package);
                 addPackageMobileSale(current_package);

                break;
            }
            case R.id.unlimited_package_card:
            {
                PackageDeal current_package = null;

                if(original_package != null && original_package.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
                    current_package = original_package;
                }
                if(current_package == null) {
                    current_package = getUnlimitedPackage();
                }

                if(current_package == null) {
                    showGenericErrorToast();
                    return;
                }

                setPurchasableItem(current_package);
                addPackageMobileSale(current_package);
                break;
            }
            case R.id.gift_unlimited_package_card:
                // The gift activity receives the undiscounted gift package captured in onCreate.
                Intent intent = GiftUnlimitedPackageActivity.newIntent(mOriginalGiftUnlimitedPackage, getActivity(), PurchaseSource.GUIDE_PURCHASE);
                startActivity(intent);
                break;
            case R.id.phrasebook_package_card:
            {
                PackageDeal current_package = null;

                if(original_package != null && original_package.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
                    current_package = original_package;
                }
                if(current_package == null) {
                    current_package = getPhrasebookPackage();
                }

                if(current_package == null) {
                    showGenericErrorToast();
                    return;
                }

                setPurchasableItem(current_package);
                addPackageMobileSale(current_package);

                break;
            }
            // For a MINI guide outside the upgrade case, this id sits on the single guide card's
            // action. Once its info has been expanded, the preview starts without a dialog.
            // Otherwise a dialog shows the preview info view, with orientation locked until it is
            // dismissed.
            case R.id.free_preview: {
                setPurchasableItem(activeTarget);
                if(mFreeInfoExpanded && activeTarget != null && activeTarget.getProductType() == GuideProductType.MINI) {
                    startFreePreviewFlow();
                    return;
                }
                Activities.lockOrientation(getActivity());
                getDialogManager()
                        .showPromptUser(
                                null,
                                null,
                                mPreviewInfoContainer,
                                getString(R.string.purchase_preview_info_action_free),
                                getString(R.string.billing_choice_cancel),
                                null,
                                ContextCompat.getColor(getActivity(), R.color.launcher_icon_background)
                        )
                        .setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which == DialogInterface.BUTTON_POSITIVE) {
                                    startFreePreviewFlow();
                                }
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Activities.unlockOrientation(getActivity());
                            }
                        });
                break;

            }
            case R.id.delete_guide: {
                // Captured in a final local so the dialog listener deletes the guide shown when
                // the dialog opened.
                final Guide finalActiveTarget = activeTarget;
                setPurchasableItem(activeTarget);
                AnalyticsManager.getInstance().logDeleteGuideClicked(activeTarget);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            //Do Nothing
                        } else {
                            deleteGuide(finalActiveTarget);
                        }
                    }
                };
                getDialogManager().showQuestion(
                        getString(R.string.guide_menu_delete),
                        getString(R.string.data_mgmt_confirm_delete_all),
                        getString(R.string.dialog_yes),
                        getActivity().getString(R.string.dialog_no))
                        .setOnClickListener(onClickListener);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Acquires the guide as a preview. It passes false in the flag slot where handleGuidePurchase
     * passes true, along with the original guide's coupon ids. The outcome arrives as an
     * AcquireGuide event. It shows an error toast when no guide is selected.
     */
    private void startFreePreviewFlow() {
        Guide activeTarget = getGuide();
        if(activeTarget == null) {
            showGenericErrorToast();
            return;
        }
        setPurchasableItem(activeTarget);
        AnalyticsManager.getInstance().logPreviewClicked(activeTarget);
        User signedInUser = UserAccountManager.getInstance().getSignedInUser();
        GuideManager.getInstance().acquireGuideAsync(
                getTransientGuide(), signedInUser, false, LocationManager.getInstance().getLastKnownLocation(),
                mInAppPurchaseInfo.get(activeTarget.getInAppProductId()),
                getCouponId(mOriginalGuide.getInAppProductId()),
                getDiscountedCouponId(mOriginalGuide.getInAppProductId())
        );
    }

    /**
     * Starts a package sale. Outside the miniapp this means logging and market billing. In the
     * miniapp, unlimited opens the upsell screen. Any other package records an upsell intent and,
     * after a 500 ms waiting dialog, opens the container app if installed or an external link
     * otherwise.
     */
    private void addPackageMobileSale(PackageDeal current_package) {
        if (!this.mIsMiniapp) {
            AnalyticsManager.getInstance().logPurchaseClicked(current_package);
            startMarketBilling(current_package);
        } else {
            if (current_package.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
                startActivity(MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity()));
            } else {
                User signedInUser = UserAccountManager.getInstance().getSignedInUser();
                ApiManager.getInstance().setUpsellIntentAsync(getApplicationContext(), getLanguage(), getResources().getInteger(R.integer.single_guide_app_guide_id),
                        signedInUser != null ? signedInUser.getIdentityProvider() : null,
                        SetUpsellIntentRequest.UpsellIntentType.getTypeForCouponId(current_package.getCouponId(), getActivity()));
                String container_package = getString(R.string.application_id_container_app);
                Intent intent;
                if (ActivityHelper.isAppInstalled(getApplicationContext(), container_package)) {
                    intent = new Intent();
                    ComponentName comp = new ComponentName(container_package, Main.class.getName());
                    intent.setComponent(comp);
                } else {
                    intent = ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_miniapp_container_upsell_decoy));
                }
                // The new-task flag is needed because the target runs in another app or a browser.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();

                final Intent finalIntent = intent;
                // The delayed launch is dropped if the view is destroyed within the 500 ms.
                mContentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewDestroyed()) {
                            return;
                        }
                        dismissWaitingDialog();
                        ActivityHelper.lockOrientation(getActivity());
                        startActivity(finalIntent);
                    }
                }, 500);
            }
        }
    }

    /**
     * True when a redeem code was entered. With no code, it is true only while the gift offer is
     * inactive and neither the main item nor the given item is paid in the store or linked to the
     * signed-in user through its guide or package model.
     */
    @Override
    protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem original, int reason, String redeemCode) {
        PurchasableItem comparison = getMainPurchasableItem();
        InAppPurchaseInformation comparisonPurchaseInfo = mInAppPurchaseInfo.get(comparison.getInAppProductId());
        InAppPurchaseInformation originalPurchaseInfo = mInAppPurchaseInfo.get(original.getInAppProductId());
        GuideManager guideManager = GuideManager.getInstance();

        GuideDataModel originalDataModel = original instanceof Guide ? guideManager.getCurrentGuideList().getGuideDataModel(((Guide) original).getGuideId()) : null;
        PackageDataModel originalPackageModel = original instanceof PackageDeal ? guideManager.getCurrentPackageList().getPackageDataModel(((PackageDeal) original).getCouponId()) : null;

        GuideDataModel guideDataModel = comparison instanceof Guide ? guideManager.getCurrentGuideList().getGuideDataModel(((Guide) comparison).getGuideId()) : null;
        PackageDataModel packageModel = comparison instanceof PackageDeal ? guideManager.getCurrentPackageList().getPackageDataModel(((PackageDeal) comparison).getCouponId()) : null;

        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

        boolean isValid = (redeemCode != null && !redeemCode.isEmpty()) || (!isGiftUnlimitedPackageEnabled() &&
                    (((comparisonPurchaseInfo == null || comparisonPurchaseInfo.getPurchaseDate() == null) &&
                            (originalPurchaseInfo == null || originalPurchaseInfo.getPurchaseDate() == null)) &&
                            (guideDataModel == null || guideDataModel.getLinkedUserId() != signedInUserId) &&
                            (packageModel == null || packageModel.getLinkedUserId() != signedInUserId) &&
                            (originalDataModel == null || originalDataModel.getLinkedUserId() != signedInUserId) &&
                            (originalPackageModel == null || originalPackageModel.getLinkedUserId() != signedInUserId)));

        return isValid;
    }

    /**
     * The gift offer is active only on guide screens that have a gift deal and whose signed-in
     * user has paid for the unlimited package or has it linked.
     */
    private boolean isGiftUnlimitedPackageEnabled() {
        PackageDataModel unlimitedDataModel = getUnlimitedPackageDataModel();
        PackageDeal unlimitedPackage = unlimitedDataModel != null ? unlimitedDataModel.getPackageDeal() : null;
        InAppPurchaseInformation unlimitedAppPurchaseInfo = unlimitedPackage != null ? mInAppPurchaseInfo.get(unlimitedPackage.getInAppProductId()) : null;
        PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
        return mOriginalGuide != null && giftUnlimitedPackage != null &&
                (unlimitedDataModel != null && unlimitedDataModel.getPackageDeal() != null &&
                        ((unlimitedAppPurchaseInfo != null && unlimitedAppPurchaseInfo.getPurchaseDate() != null) || (unlimitedDataModel.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId())));
    }


    @Override
    public void onSuccessfulPurchase(String redeemCode) {
        super.onSuccessfulPurchase(redeemCode);
    }

    @Override
    public String onGetCoverImageUrl(Context context) {
        // The cover comes from the guide's local path or from the package's cover media URL, and
        // is null for other types.
        PurchasableItem activeTarget = getMainPurchasableItem();
        return activeTarget instanceof Guide ? PhotoManager.getGuideCoverImagePath(context, ((Guide) activeTarget).getGuideId()) :
                (activeTarget instanceof PackageDeal ? PhotoManager.getPackageCoverImageUrl(context, (((PackageDeal) activeTarget).getCoverMediaId())) : null);
    }

    /**
     * The text view that receives the discount text for the main item, picked by type and coupon
     * id. A guide always maps to the single guide card's per-guide text.
     */
    @Override
    protected TextView getDiscountTextView() {
        PurchasableItem baseItem = getMainPurchasableItem();
        Guide original = baseItem instanceof Guide ? (Guide) baseItem : null;
        PackageDeal original_package = baseItem instanceof PackageDeal ? (PackageDeal) baseItem : null;
        boolean isUnlimitedCoupon = original_package != null && getResources().getInteger(R.integer.unlimited_package_coupon_id) == original_package.getCouponId();
        boolean isDecoyCoupon = original_package != null && getResources().getInteger(R.integer.decoy_package_coupon_id) == original_package.getCouponId();
        boolean isPhrasebookCoupon = original_package != null && getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) == original_package.getCouponId();
        boolean isGiftUnlimitedCoupon = original_package != null && getResources().getInteger(R.integer.gift_unlimited_package_coupon_id) == original_package.getCouponId();


        return original != null ? mSingleGuideCardPricePerGuide : isUnlimitedCoupon ? mUnlimitedPackageCardPricePerGuide :
                        (isPhrasebookCoupon ? mPhrasebookPackageCardPricePerGuide : (isDecoyCoupon ? mDecoyPackageCardPricePerGuide : (isGiftUnlimitedCoupon ? mGiftUnlimitedPackageCardPricePerGuide : null)));
    }

    @Override
    protected Button getPurchaseButton() {
        return mPurchaseButton;
    }

    @Override
    protected String getFreePurchaseConfirmationButtonText() {
        return getString(R.string.service_download_dialog_yes);
    }

    /**
     * Synchronized write paired with the volatile field, read from onAdClosed.
     */
    private synchronized void setDownloadFinished(boolean value) {
        mIsDownloadFinished = value;
    }

    /**
     * A guide selection replaces the transient guide before the base class stores the item, so
     * code reacting to the change sees a matching transient guide.
     */
    @Override
    public void setPurchasableItem(PurchasableItem purchasableItem) {
        if(purchasableItem instanceof Guide) {
            setTransientGuide(purchasableItem);
        }
        super.setPurchasableItem(purchasableItem);
    }

    /**
     * A plain Guide is swapped for its cached server-listed copy, which may be null if it is not
     * cached. A TransientGuide is kept as given. Packages leave the field unchanged.
     */
    private void setTransientGuide(PurchasableItem purchasableItem) {
        if(!(purchasableItem instanceof Guide)) return;

        if(!(purchasableItem instanceof TransientGuide)) {
            mTransientGuide = getTransientGuide((Guide)purchasableItem);
        }
        else {
            mTransientGuide = (TransientGuide) purchasableItem;
        }
    }

    @Override
    protected void setDiscountedPurchasableItem(PurchasableItem purchasableItem, PurchasableItem discountedItem) {
        super.setDiscountedPurchasableItem(purchasableItem, discountedItem);
        // A discounted guide clone becomes the transient guide, so acquisition uses its in-app id.
        setTransientGuide(discountedItem);
    }

    private TransientGuide getTransientGuide() {
        return mTransientGuide;
    }

    private Guide getGuide() {
        return getPurchasableItem() instanceof Guide ? (Guide) getPurchasableItem() : null;
    }

    private PackageDeal getPackageDeal() {
        return getPurchasableItem() instanceof PackageDeal ? (PackageDeal) getPurchasableItem() : null;
    }

    private GuideDataModel getGuideDataModel() {
        Guide activeGuide = getGuide();
        return activeGuide != null ? GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(activeGuide.getGuideId()) : null;
    }

    /**
     * Captures the original unlimited deal the first time the data model supplies one. After that,
     * a discounted clone keyed by the original's in-app id takes its place when present. It
     * returns null while no model exists.
     */
    private PackageDeal getUnlimitedPackage() {
        if(mOriginalUnlimitedPackage == null) {
            PackageDataModel unlimitedModel = getUnlimitedPackageDataModel();
            PackageDeal unlimitedPackage = unlimitedModel != null ? unlimitedModel.getPackageDeal() : null;
            if(unlimitedPackage != null) {
                mOriginalUnlimitedPackage = unlimitedPackage;
            }
            return unlimitedPackage;
        }
        else {
            PackageDeal discountedItem = (PackageDeal) getDiscountedPurchasableItem(mOriginalUnlimitedPackage.getInAppProductId());
            return discountedItem == null ? mOriginalUnlimitedPackage : discountedItem;
        }
    }

    /**
     * Unlike the other getters, this does not cache the data-model deal.
     * mOriginalPhrasebookPackage is set only in onCreate, for phrasebook screens.
     */
    private PackageDeal getPhrasebookPackage() {
        if(mOriginalPhrasebookPackage == null) {
            PackageDataModel phrasebookModel = getPhrasebookPackageDataModel();
            return phrasebookModel != null ? phrasebookModel.getPackageDeal() : null;
        }
        else {
            PackageDeal discountedItem = (PackageDeal) getDiscountedPurchasableItem(mOriginalPhrasebookPackage.getInAppProductId());
            return discountedItem == null ? mOriginalPhrasebookPackage : discountedItem;
        }
    }

    /**
     * Uses the first SINGLE_GUIDE_FAKE deal from the cached server list for this language. When
     * there is none, it builds a local deal with a fixed title, price and currency and an empty
     * in-app id.
     */
    private PackageDeal getFakeSingleGuide() {
        for (PackageDeal deal : GuideManager.getInstance().getCachedServerListedPackages(getLanguage())) {
            if (deal.getType() == PackageType.SINGLE_GUIDE_FAKE) {
                return deal;
            }
        }
        PackageDeal packageDeal = new PackageDeal();
        packageDeal.setProductTitle(getString(R.string.guide_purchase_fragment_single_guide_title));
        packageDeal.setInAppId("");
        packageDeal.setPrice(1.99f);
        packageDeal.setCurrency("EUR");
        return packageDeal;
    }

    private PackageDeal getDecoyPackage() {
        if(mOriginalDecoyPackage == null) {
            PackageDataModel decoyModel = getDecoyPackageDataModel();
            PackageDeal decoyPackage = decoyModel != null ? decoyModel.getPackageDeal() : null;
            if(decoyPackage != null) {
                mOriginalDecoyPackage = decoyPackage;
            }
            return decoyPackage;
        }
        else {
            PackageDeal discountedItem = (PackageDeal) getDiscountedPurchasableItem(mOriginalDecoyPackage.getInAppProductId());
            return discountedItem == null ? mOriginalDecoyPackage : discountedItem;
        }
    }

    private PackageDeal getGiftUnlimitedPackage() {
        if(mOriginalGiftUnlimitedPackage == null) {
            PackageDataModel giftUnlimitedModel = getGiftUnlimitedPackageDataModel();
            PackageDeal giftUnlimitedPackage = giftUnlimitedModel != null ? giftUnlimitedModel.getPackageDeal() : null;
            if(giftUnlimitedPackage != null) {
                mOriginalGiftUnlimitedPackage = giftUnlimitedPackage;
            }
            return giftUnlimitedPackage;
        }
        else {
            PackageDeal discountedItem = (PackageDeal) getDiscountedPurchasableItem(mOriginalGiftUnlimitedPackage.getInAppProductId());
            return discountedItem == null ? mOriginalGiftUnlimitedPackage : discountedItem;
        }
    }

    private PackageDataModel getPhrasebookPackageDataModel() {
        return GuideManager.getInstance().getCurrentPackageList().getPackageDataModel( getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id));
    }


    private PackageDataModel getUnlimitedPackageDataModel() {
        return GuideManager.getInstance().getCurrentPackageList().getPackageDataModel( getResources().getInteger(R.integer.unlimited_package_coupon_id));
    }

    private PackageDataModel getDecoyPackageDataModel() {
        return GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(getResources().getInteger(R.integer.decoy_package_coupon_id) );
    }

    /**
     * Scans all packages for the gift coupon id instead of a direct lookup, skipping models that
     * have no deal.
     */
    private PackageDataModel getGiftUnlimitedPackageDataModel() {
        for(PackageDataModel dataModel : GuideManager.getInstance().getCurrentPackageList().getPackages()) {
            PackageDeal deal = dataModel.getPackageDeal();
            if(deal != null && deal.getCouponId() == getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
                return dataModel;
            }
        }

        return null;
    }

    /**
     * Looks the guide up in the server-listed cache by guide id and its own language, and can
     * return null when it is not cached.
     */
    private TransientGuide getTransientGuide(Guide guide) {
        return GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
    }

    /**
     * Routes a coupon-granted item to the package or guide path. Other types are ignored.
     */
    @Override
    protected void retrieveProductForFree(String redeemCode, int couponId, PurchasableItem purchasableItem) {
        if(purchasableItem instanceof PackageDeal) {
            retrievePackageForFree((PackageDeal) purchasableItem, redeemCode, couponId);
        }
        else if(purchasableItem instanceof Guide){
            retrieveGuideForFree((Guide) purchasableItem, redeemCode, couponId);
        }
    }

    /**
     * Consumes a deep-link code that was just redeemed. Both the stored code and the field are
     * cleared, so later coupon checks fall back to the other code or none.
     */
    private void retrieveGuideForFree(Guide activeTarget, String redeemCode, int couponId) {
        if (redeemCode != null && redeemCode.equals(mDeeplinkCouponCode)) {
            setGuideDeeplinkCouponCode(activeTarget.getGuideId(), null);
            mDeeplinkCouponCode = null;
        } else if (redeemCode != null && redeemCode.equals(mDeeplinkUniversalCouponCode)) {
            setGuideDeeplinkCouponCode(null);
            mDeeplinkUniversalCouponCode = null;
        }
        // A MINI guide is logged as a paid basic purchase and everything else as premium. The item
        // is then handled like a new purchase, not a restore.
        MobilePurchaseType guideType = activeTarget.getProductType() == GuideProductType.MINI ? MobilePurchaseType.BASIC_PAID : MobilePurchaseType.PREMIUM;
        AnalyticsManager.getInstance().logFreeInAppPurchase(this, getPurchasableItem(), true, redeemCode, couponId, guideType, mIsUpgrade, 0, getPurchaseSource());
        handlePurchasedItemType(getPurchasableItem(), false);
    }

    /**
     * Redeems the code first when the base class marks this as a coupon redemption, logs the free
     * purchase, then acquires the package.
     */
    protected void retrievePackageForFree(PackageDeal activeTarget, String redeemCode, int couponId) {
        if(mIsCouponRedeem) {
            redeemCoupon(redeemCode);
        }
        AnalyticsManager.getInstance().logFreeInAppPurchase(this, activeTarget, mIsCouponRedeem, getCouponCode(activeTarget.getInAppProductId()), activeTarget.getCouponId(), MobilePurchaseType.PACKAGE, false, couponId, getPurchaseSource());
        handlePurchasedItemType(activeTarget, false);
    }

    /**
     * Builds a REDEEM request for the main item's type, or returns null for any other type.
     */
    @Override
    public CouponRequest getCouponRedemptionRequest(String redeemCode) {
        PurchasableItem purchasable = getMainPurchasableItem();
        CouponRequest request;
        if(purchasable instanceof Guide) {
            request = getGuideCouponRedemptionRequest(redeemCode);
        }
        else if(purchasable instanceof PackageDeal) {
            request = getPackageCouponRedemptionRequest(redeemCode);
        }
        else {
            request = null;
        }

        return request;
    }

    /**
     * Uses the selected guide's location id but the original item's in-app id, so a discounted
     * selection still redeems against the original product.
     */
    private CouponRequest getGuideCouponRedemptionRequest(String redeemCode) {
        return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM,
                ((Guide)getPurchasableItem()).getLocationId(), getOriginalPurchasableItem().getInAppProductId(), redeemCode );
    }

    private CouponRequest getPackageCouponRedemptionRequest(String couponCode) {
        return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM, 0,
                getOriginalPurchasableItem().getInAppProductId(), couponCode );
    }

    /**
     * Guides are handled through their cached server copy, packages directly.
     */
    @Override
    protected void handlePurchasedItemType(PurchasableItem purchasedItem, boolean isRestored) {
        if(purchasedItem instanceof Guide) {
            handleGuidePurchase(getTransientGuide((Guide) purchasedItem), isRestored);
        }
        else if(purchasedItem instanceof PackageDeal){
            handlePackagePurchase((PackageDeal) purchasedItem, isRestored);
        }
    }

    /**
     * Locks orientation and shows a waiting dialog. The package event handlers undo both. A
     * restore re-sends only this product's store info. A purchase acquires the package with its
     * coupon ids.
     */
    private void handlePackagePurchase(PackageDeal activeTarget, boolean isRestored) {

        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();

        InAppPurchaseInformation purchaseInfo = mInAppPurchaseInfo.get(activeTarget.getInAppProductId());
        if(isRestored) {
            GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(purchaseInfo), true, UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        }
        else {
            // The original deal is picked by coupon id, with the decoy as the default for any
            // other id. Its in-app id is the key for the coupon lookups.
            PackageDeal originalDeal =
                    activeTarget.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id) ? mOriginalUnlimitedPackage :
                            (activeTarget.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) ? mOriginalPhrasebookPackage : mOriginalDecoyPackage);


            // A discounted coupon id wins over the plain one. The coupon-zero flag tells the
            // acquisition whether any plain coupon applies.
            int discountedCouponId = getDiscountedCouponId(originalDeal.getInAppProductId());
            int couponId = getCouponId(originalDeal.getInAppProductId());
            GuideManager.getInstance().acquirePackageAsync(
                    activeTarget,
                    UserAccountManager.getInstance().getSignedInUserId(),
                    discountedCouponId != 0 ? discountedCouponId : couponId,
                    0L,
                    couponId == 0,
                    purchaseInfo,
                    LocationManager.getInstance().getLastKnownLocation()
            );

        }
    }

    /**
     * Coupon redemptions are logged elsewhere, so this returns at once for them. A purchase logs
     * the package with the discounted code if present, otherwise the plain one. A restore logs a
     * restore.
     */
    private void logPackagePurchase(PurchasableItem activeTarget, boolean isRestored) {
        if(mIsCouponRedeem) {
            return;
        }

        PackageDeal original_package = (PackageDeal) activeTarget;
        boolean isUnlimitedCoupon = original_package.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id);
        boolean isPhrasebookCoupon =  original_package.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id);

        PackageDeal baseItem = (isUnlimitedCoupon ? mOriginalUnlimitedPackage : (isPhrasebookCoupon ? mOriginalPhrasebookPackage : mOriginalDecoyPackage));

        String couponCode = getCouponCode(baseItem.getInAppProductId());
        String discountedCouponCode = getDiscountedCouponCode(baseItem.getInAppProductId());

        if(!isRestored) {
            AnalyticsManager.getInstance().logPackageDealPurchase(this, original_package,
                    mInAppPurchaseInfo.get(original_package.getInAppProductId()),
                    original_package.getCouponId(), !TextUtils.isEmpty(discountedCouponCode) ? discountedCouponCode : couponCode, getPurchaseSource());
        }
        else {
            AnalyticsManager.getInstance().logInAppPurchaseRestore(this, activeTarget, PackageDeal.class.getSimpleName());
        }
    }


    /**
     * A guide that is already a value guide and accessible to the user is downloaded right away. A
     * restore re-sends its store info. Otherwise the guide is acquired with the original guide's
     * coupon ids. The waiting dialog and orientation lock shown first are cleared by the acquire
     * events.
     */
    private void handleGuidePurchase(TransientGuide activeTarget, boolean isRestored) {
        InAppPurchaseInformation purchaseInfo = mInAppPurchaseInfo.get(activeTarget.getInAppProductId());
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();

        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();

        Integer originalCouponId = getCouponId(mOriginalGuide.getInAppProductId());
        Integer discountedCouponId = getDiscountedCouponId(mOriginalGuide.getInAppProductId());

        if(guideList.isValue(activeTarget.getGuideId()) && guideList.isAccessible(activeTarget.getGuideId(), signedInUserId)) {
            downloadOrUpgrade(getPurchasableItem(), mIsCouponRedeem);
        }
        else if(isRestored) {
            GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(purchaseInfo), true, UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        }
        else {
            GuideManager.getInstance().acquireGuideAsync(
                    activeTarget, UserAccountManager.getInstance().getSignedInUser(),
                    true, LocationManager.getInstance().getLastKnownLocation(), purchaseInfo,
                    originalCouponId, discountedCouponId
            );
        }
    }

    private String getGuideDescription(GuideProductType productType) {
        return "";
    }

    private String getUnlimitedPackageDescription() {
        return "";
    }

    /**
     * Logs nothing for coupon redemptions or when no store info exists. A newly purchased item is
     * logged as a premium or basic purchase. Any other info is logged as a restore.
     */
    private void logGuideAcquisition(boolean isCouponRedeem, InAppPurchaseInformation inAppInfo, boolean isPremium, boolean isPreviewPurchase, PurchasableItem purchasableItem, String redeemCoupon) {
        if(isCouponRedeem || inAppInfo == null) return;
        if(inAppInfo.isNewlyPurchased()) {
            if (isPremium) {
                AnalyticsManager.getInstance().logPremiumGuidePurchase(this, getTransientGuide(), isPreviewPurchase, inAppInfo, redeemCoupon, getPurchaseSource());
            } else {
                AnalyticsManager.getInstance().logBasicGuidePurchase(this, getTransientGuide(), isPreviewPurchase, inAppInfo, redeemCoupon, getPurchaseSource());
            }
        }
        else {
            AnalyticsManager.getInstance().logInAppPurchaseRestore(this, purchasableItem, Guide.class.getSimpleName());
        }
    }


    /**
     * A purchase redeems the original guide's plain coupon code. Any other case redeems the
     * discounted code, and only when one exists.
     */
    @Override
    protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem purchasable, boolean isPurchase, boolean isMarketPurchase) {
        if(isPurchase) {
            redeemCoupon(getCouponCode(mOriginalGuide.getInAppProductId()));
        }
        else {
            String discountedCouponCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());
            if (!StringUtils.isEmptyString(discountedCouponCode)) {
                redeemCoupon(discountedCouponCode);
            }
        }
    }

    /**
     * Builds the discounted variant under the discounted product id. The guide clone starts from
     * the transient guide. A package clone has its price zeroed, so prices come from store info
     * once it arrives. The formatted price is cleared in both cases for the store to fill.
     */
    @Override
    protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem originalItem, String discountedItemId) {
        PurchasableItem discountedPurchasable = null;
        if (originalItem instanceof Guide) {
            discountedPurchasable = TransientGuide.clone(getTransientGuide());
            if(discountedPurchasable != null) {
                ((Guide) discountedPurchasable).setFormattedPrice(null);
                ((Guide) discountedPurchasable).setInAppProductId(discountedItemId);
                ((Guide) discountedPurchasable).setMarketProductCode(discountedItemId);
            }
        }
        else if (originalItem instanceof PackageDeal) {
            discountedPurchasable = PackageDeal.clone((PackageDeal) originalItem);
            if(discountedPurchasable != null) {
                ((PackageDeal) discountedPurchasable).setFormattedPrice(null);
                ((PackageDeal) discountedPurchasable).setPrice(0);
                ((PackageDeal) discountedPurchasable).setInAppId(discountedItemId);
                ((PackageDeal) discountedPurchasable).setMarketProductCode(discountedItemId);
            }
        }
        return discountedPurchasable;
    }

    /**
     * Opens the guide only if the download finished while the ad was showing and the fragment is
     * still attached. Otherwise refreshAfterPurchase has already handled navigation.
     */
    @Override
    public void onAdClosed() {
        mInterstitial = null;

        if (mIsDownloadFinished && !isViewDestroyed() && isAdded()) {
            Intent intent = ActivityHelper.createCoverflowIntent(this, getGuide());
            intent.putExtra("KEY_FIRST_OPEN", true);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onAdFailedToLoad(String error) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only interstitials are kept. Other ad types are ignored.
        if (ad.getType() == AdType.INTERSTITIAL) {
            mInterstitial = ad;
        }
    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdRequestFinished(AbstractAd ad) {

    }

    /**
     * Reports a pending restore for a guide screen whose guide is accessible to the user and is a
     * value guide. Since isValue is checked in the condition, a returned restore always carries
     * true.
     */
    @Override
    protected PendingRestore checkForPendingRestore() {
        PurchasableItem item = getMainPurchasableItem();
        if(!(item instanceof Guide)) return null;

        Guide activeTarget = (Guide) item;
        int locationId =  activeTarget.getGuideId();
        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();

        return guideList.isAccessible(locationId, signedInUserId) && guideList.isValue(locationId) ? new PendingRestore(activeTarget.getInAppProductId(), guideList.isValue(locationId)) : null;
    }

    /**
     * Redraws the cards, then prompts once per session. An offline check returns before clearing
     * the flag, so a later check may prompt again. No prompt appears while the gift offer is
     * active.
     */
    @Override
    protected void handlePendingRestore(PendingRestore pendingRestore) {
        PurchasableItem item = getMainPurchasableItem();
        if(!(item instanceof Guide)) {
            return;
        }
        Guide activeTarget = (Guide) item;

        updateViews();

        if (mIsFirstPendingRestoreCheck) {

            ActivityHelper.lockOrientation(getActivity());

            if(!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
                return;
            }

            mIsFirstPendingRestoreCheck = false;

            String type;
            // The guide type in the prompt is preview for non-value restores, otherwise premium or
            // basic by product type.
            if (!pendingRestore.isValue()) {
                type = getString(R.string.guide_type_preview);
            } else {
                type = activeTarget.getProductType() == GuideProductType.PREMIUM ? getString(R.string.guide_type_premium) : getString(R.string.guide_type_mini);
            }

            boolean isGiftActive = isGiftUnlimitedPackageEnabled();

            if(!isGiftActive) {
                String service = getString(R.string.billing_choice_title, type);
                getDialogManager().showPromptUser(activeTarget.getTitle(),
                        getString(R.string.restore_purchase_fragment_download_prompt, service), null, getString(R.string.coverflow_download), getString(R.string.dialog_cancel), null)
                        .setOnClickListener(new PendingGuideRestoreDialogClickListener(pendingRestore.isValue()));
            }
        }
    }

    public View inflateUnlimitedCard() {
        // The unlimited card has its own layout. It is inflated unattached, and onCreateView
        // decides its slot.
        return
                getLayoutInflater().inflate(R.layout.universal_purchase_item_b, mContentContainer, false);


    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.universal_purchase_fragment;
    }

    /**
     * Copies the height of a hidden measuring container onto the real content container as its
     * minimum height. The listener removes itself after the first non-zero layout, so zero-height
     * passes are skipped.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View fakeContentContainer = findViewById(R.id.fake_content_container);
        fakeContentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (fakeContentContainer.getHeight() == 0) {
                    return;
                }
                fakeContentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                findViewById(R.id.content_container).setMinimumHeight(fakeContentContainer.getHeight());
            }
        });
    }

    /**
     * Builds the card stack, binds views and listeners, fills initial texts, starts coupon checks,
     * loads guide info and descriptions, and wires card expansion. It returns the base class's
     * content view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mContentContainer = (ViewGroup) findViewById(R.id.content_container);

        // Half-transparent black status bar.
        setStatusBarColor(ColorManager.getWithAlpha(Color.BLACK, 0.5f));

        // Inflated unattached; it becomes the body of the free preview dialog in onClick.
        mPreviewInfoContainer = inflater.inflate(R.layout.preview_dialog, container, false);

        mCopyrightInfo = findViewById(R.id.copyright_info);
        mCopyrightInfo.setOnClickListener(this);
        mCopyrightInfo.setVisibility(View.GONE);

        ViewGroup content = ((ViewGroup) findViewById(R.id.content_container));
        // Animated layout changes let cards resize smoothly when their info expands or collapses.
        content.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup)findViewById(R.id.intro_container)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_APPEARING);

        // Use the toolbar view as the activity's action bar
        AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
        PurchasableItem activeTarget = getMainPurchasableItem();
        TextView productTitle = (TextView)findViewById(R.id.product_title);
        productTitle.setText(activeTarget.getTitle());
        productTitle.setVisibility(View.VISIBLE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        // The title goes to the fragment's own header view, and the action bar text stays empty so
        // it is not shown twice.
        setTitle(activeTarget.getTitle());
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle("");

        // Prepare data
        Guide original = activeTarget instanceof Guide ? (Guide) activeTarget : null;
        PackageDeal packageDeal = activeTarget instanceof PackageDeal ? (PackageDeal) activeTarget : null;

        boolean singleGuideActive = original != null;
        boolean isUnlimitedCoupon = packageDeal != null && getResources().getInteger(R.integer.unlimited_package_coupon_id) == packageDeal.getCouponId();
        boolean isDecoyCoupon = packageDeal != null && getResources().getInteger(R.integer.decoy_package_coupon_id) == packageDeal.getCouponId();
        boolean isPhrasebookCoupon = packageDeal != null && getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) == packageDeal.getCouponId();


        mSingleGuideCard = inflater.inflate(R.layout.universal_purchase_item, mContentContainer, false);
        mDecoyPackageCard = inflater.inflate(R.layout.universal_purchase_item, mContentContainer, false);
        mUnlimitedPackageCard = inflateUnlimitedCard();

        View slotOneTargetCard;
        View slotTwoTargetCard;
        View slotThreeTargetCard;

        // Phrasebook screens keep the default order, since all three cards hide there. Otherwise
        // the chosen item's card comes first. A guide gives single, decoy, unlimited. Unlimited
        // gives unlimited, decoy, single. Decoy gives decoy, unlimited, single.
        if(isPhrasebookCoupon) {
            slotOneTargetCard = mSingleGuideCard;
            slotTwoTargetCard = mDecoyPackageCard;
            slotThreeTargetCard = mUnlimitedPackageCard;
        }
        else {
            slotOneTargetCard = (singleGuideActive  ? mSingleGuideCard :
                    (isUnlimitedCoupon ? mUnlimitedPackageCard : mDecoyPackageCard));

            slotTwoTargetCard = (isDecoyCoupon ? mUnlimitedPackageCard : mDecoyPackageCard);
            slotThreeTargetCard = (!singleGuideActive ? mSingleGuideCard : mUnlimitedPackageCard);
        }

        mContentContainer.addView(slotOneTargetCard);
        mContentContainer.addView(slotTwoTargetCard);
        mContentContainer.addView(slotThreeTargetCard);



        mSingleGuideCardAction = mSingleGuideCard.findViewById(R.id.action);
        // The action view is renamed to the card's id, so onClick can tell the cards apart even
        // though they share one layout.
        mSingleGuideCardAction.setId(R.id.single_guide_card);
        mSingleGuideCardAction.setOnClickListener(this);
        TextView singleGuideTitle = (TextView) mSingleGuideCard.findViewById(R.id.title);
        mSingleGuideCardPrice = (TextView) mSingleGuideCardAction.findViewById(R.id.price);
        mSingleGuideCardPricePerGuide = (TextView) mSingleGuideCardAction.findViewById(R.id.price_per_guide);

        if(original != null) {
            // Upgrades read purchase for PREMIUM or unlock features otherwise. First purchases
            // read as the premium or basic guide choice.
            singleGuideTitle.setText(mIsUpgrade ? (original.getProductType() == GuideProductType.PREMIUM ?
                            getString(R.string.purchase_preview_info_action_purchase) : getString(R.string.purchase_action_title_unlock_features)
                    )
                    : getString(R.string.billing_choice_title,
                                getString(original.getProductType() == GuideProductType.PREMIUM ?
                                        R.string.guide_type_premium : R.string.guide_type_mini)
                    )
            );
        }
        else {
            singleGuideTitle.setText(mFakeSingleGuide.getTitle());
        }


        // Only the unlimited card keeps the best-offer highlight.
        mSingleGuideCardAction.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);


        mDecoyPackageCardAction = mDecoyPackageCard.findViewById(R.id.action);
        mDecoyPackageCardAction.setId(R.id.decoy_package_card);
        mDecoyPackageCardAction.setOnClickListener(this);
        mDecoyPackageCardTitle = (TextView) mDecoyPackageCard.findViewById(R.id.title);

        mDecoyPackageCardPrice = (TextView) mDecoyPackageCardAction.findViewById(R.id.price);
        mDecoyPackageCardPricePerGuide = (TextView) mDecoyPackageCardAction.findViewById(R.id.price_per_guide);
        mDecoyPackageCardAction.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);

        mUnlimitedPackageCardAction = mUnlimitedPackageCard.findViewById(R.id.action);
        mUnlimitedPackageCardAction.setId(R.id.unlimited_package_card);
        mUnlimitedPackageCardAction.setOnClickListener(this);
        mUnlimitedPackageCardTitle = (TextView) mUnlimitedPackageCard.findViewById(R.id.title);
        mUnlimitedPackageCardSubtitle = (TextView) mUnlimitedPackageCard.findViewById(R.id.subtitle);
        mUnlimitedPackageCardPrice = (TextView) mUnlimitedPackageCardAction.findViewById(R.id.price);
        mUnlimitedPackageCardPricePerGuide = (TextView) mUnlimitedPackageCardAction.findViewById(R.id.price_per_guide);
        mUnlimitedPackageCard.findViewById(R.id.best_offer_highlight_container).setVisibility(View.VISIBLE);

        mGiftUnlimitedPackageCard = inflater.inflate(R.layout.gift_unlimited_item, mContentContainer, false);
        mGiftUnlimitedPackageCardAction = mGiftUnlimitedPackageCard.findViewById(R.id.action);
        mGiftUnlimitedPackageCardPrice = (TextView) mGiftUnlimitedPackageCardAction.findViewById(R.id.price);
        mGiftUnlimitedPackageCardPricePerGuide = (TextView) mGiftUnlimitedPackageCardAction.findViewById(R.id.price_per_guide);
        mGiftUnlimitedPackageCard.setVisibility(View.GONE);
        mGiftUnlimitedPackageCardAction.setId(R.id.gift_unlimited_package_card);
        mGiftUnlimitedPackageCardAction.setOnClickListener(this);

        mFreePreview = (Button) findViewById(R.id.free_preview);
        mFreePreview.setOnClickListener(this);

        mDeleteGuide = (Button) findViewById(R.id.delete_guide);
        mDeleteGuide.setOnClickListener(this);

        mPhrasebookPackageCard = inflater.inflate(R.layout.universal_purchase_item, mContentContainer, false);
        mPhrasebookPackageCardAction = mPhrasebookPackageCard.findViewById(R.id.action);
        mPhrasebookPackageCardPrice = (TextView) mPhrasebookPackageCardAction.findViewById(R.id.price);
        mPhrasebookPackageCardPricePerGuide = (TextView) mPhrasebookPackageCardAction.findViewById(R.id.price_per_guide);
        mPhrasebookPackageCard.setVisibility(View.GONE);
        mPhrasebookPackageCardTitle = (TextView) mPhrasebookPackageCard.findViewById(R.id.title);
        mPhrasebookPackageCardAction.setId(R.id.phrasebook_package_card);
        mPhrasebookPackageCardAction.setOnClickListener(this);
        // The order here decides iteration order for back handling, expansion and the visible-card
        // scan.
        mProductCards = Arrays.asList(mSingleGuideCard, mDecoyPackageCard, mUnlimitedPackageCard, mGiftUnlimitedPackageCard, mPhrasebookPackageCard);

        mGiftUnlimitedPackageCard.findViewById(R.id.list_item_divider).setVisibility(View.GONE);
        mPhrasebookPackageCard.findViewById(R.id.list_item_divider).setVisibility(View.GONE);

        // Gift and phrasebook cards always come after the three slotted cards and start hidden.
        mContentContainer.addView(mGiftUnlimitedPackageCard);
        mContentContainer.addView(mPhrasebookPackageCard);


        // The first draw happens before any store info exists, so it shows fallback texts and
        // queues the price lookups.
        updateViews();

        GuideDataModel ourService = singleGuideActive ?  GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(original.getGuideId())  : null;

        // Impressions are logged only on a fresh creation, for a guide the user does not own or a
        // package not yet purchased.
        if (savedInstanceState == null && ourService != null && (!ourService.isValue() || ourService.getLinkedUserId() != UserAccountManager.getInstance().getSignedInUserId())) {
            AnalyticsManager.getInstance().logGuideImpression(getTransientGuide(), getScreenView());
        } else if (packageDeal != null && savedInstanceState == null &&
                !GuideManager.getInstance().getCurrentPackageList().isPurchased(packageDeal.getCouponId(), UserAccountManager.getInstance().getSignedInUserId())) {
            AnalyticsManager.getInstance().logPackageDealImpression(getPackageDeal(), getScreenView());
        }

        // With the gift offer active, only the gift deal is checked for coupons. Otherwise
        // unlimited and decoy are checked unless a pre-applied coupon already covers them.
        if(isGiftUnlimitedPackageEnabled()) {
            sendHasValidCouponRequest(mOriginalGiftUnlimitedPackage, null, false);
        }
        else {
            if(mOriginalUnlimitedPackage != null) {
                if(!checkForPreAppliedCoupons(mOriginalUnlimitedPackage)){
                    sendHasValidCouponRequest(mOriginalUnlimitedPackage, null, false);
                }
            }
            if(mOriginalDecoyPackage != null) {
                if(!checkForPreAppliedCoupons(mOriginalDecoyPackage)) {
                    sendHasValidCouponRequest(mOriginalDecoyPackage, null, false);
                }
            }
        }

        if (singleGuideActive) {
            loadGuideInfo();
            // For a MINI guide outside the upgrade case, the guide's own card becomes the free
            // preview button and the decoy card becomes the guide purchase. This matches where
            // updateViews and decorateDiscountView write the guide's prices.
            if(original.getProductType() == GuideProductType.MINI && !mIsUpgrade) {
                this.mSingleGuideCardAction.setId(R.id.free_preview);
                this.mDecoyPackageCardAction.setId(R.id.single_guide_card);
            }
        } else if (packageDeal != null && !TextUtils.isEmpty(packageDeal.getCoverMediaAuthor())) {
            mCoverAuthor = packageDeal.getCoverMediaAuthor();
        }

        mCopyrightInfo.setVisibility(TextUtils.isEmpty(mCoverAuthor) ? View.GONE : View.VISIBLE);

        updatePackageProductDescription(getUnlimitedPackage());
        updatePackageProductDescription(getDecoyPackage());
        updatePackageProductDescription(getGiftUnlimitedPackage());
        updatePackageProductDescription(getPhrasebookPackage());

        // Package screens fill the fake single guide card's description.
        if(!singleGuideActive) {
            updateGuideProductDescriptions(mFakeSingleGuide.getDescription(), null);
        }


        // The phrasebook card is expanded after layout, with its indicator hidden, so it stays
        // open. The other cards toggle through their expand control.
        for(final View productCard : mProductCards) {
            if(productCard == mPhrasebookPackageCard) {
                mContentContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isViewDestroyed()) return;
                        mPhrasebookPackageCard.findViewById(R.id.expand_indicator).setVisibility(View.GONE);
                        onProductCardExpandClicked(mPhrasebookPackageCard);
                    }
                });
            }
            else {
                productCard.findViewById(R.id.expand_toggle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(productCard == mSingleGuideCard) {
                            // Remembered so a later free preview click on a MINI guide skips the
                            // confirmation dialog.
                            mFreeInfoExpanded = true;
                        }
                        onProductCardExpandClicked(productCard);
                    }


                });
            }
        }

        return mContentView;
    }

    /**
     * Accordion behaviour: after a click, at most the clicked card is open. A click on the open
     * card closes it. Only opening a card logs an analytics event.
     */
    private void onProductCardExpandClicked(View productCard) {
        if(productCard.findViewById(R.id.info).getVisibility() == View.GONE) {
            logExpandClicked(productCard);
        }
        for(View productCard_ : mProductCards) {
            View info = productCard_.findViewById(R.id.info);
            // The state is read before it is changed. A card with its info GONE that was clicked
            // becomes VISIBLE, and every other card, including a clicked visible one, becomes
            // GONE.
            boolean expanded = productCard_ == productCard && info.getVisibility() == View.GONE;
            info.setVisibility(expanded ? View.VISIBLE : View.GONE);
            ((ImageView)productCard_.findViewById(R.id.expand_indicator)).setImageResource(expanded ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);
        }
    }

    /**
     * Maps the card to the item shown on it for analytics. For a MINI guide outside the upgrade
     * case, the decoy card stands for the guide.
     */
    private void logExpandClicked(View productCard) {
        Guide guide = getGuide();
        PurchasableItem purchasableItem =
                productCard == mUnlimitedPackageCard ? getUnlimitedPackage() :
                        (productCard == mGiftUnlimitedPackageCard ? getGiftUnlimitedPackage() :
                                (productCard == mSingleGuideCard ? getGuide() :
                                        (productCard == mDecoyPackageCard ?
                                                guide == null || guide.getProductType() != GuideProductType.MINI || mIsUpgrade ? getDecoyPackage() : guide : null)));
        AnalyticsManager.getInstance().logWhatsIncludedClicked(purchasableItem);
    }

    /**
     * Fetches guide info asynchronously and applies it on the UI thread. The cover author is kept
     * if the response has none, and the result is dropped if the view has been destroyed
     * meanwhile.
     */
    private void loadGuideInfo() {
        final Guide guide = getGuide();
        GuideManager.getInstance().getGuideInfo(guide.getGuideId(), getLanguage(), new Consumer<GuideInfoResponse>() {

            @Override
            public void consume(final GuideInfoResponse response) {
                if (response != null && response.isApiStatusOK()) {
                    final String coverAuthor = response.getCoverMediaAuthor();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isViewDestroyed()) return;
                            if (!TextUtils.isEmpty(coverAuthor)) {
                                mCoverAuthor = coverAuthor;
                            }
                            mCopyrightInfo.setVisibility(TextUtils.isEmpty(mCoverAuthor) ? View.GONE : View.VISIBLE);
                            updateGuideProductDescriptions(response.getValueDescription(), response.getFreeDescription());
                        }
                    });
                }
            }
        });
    }

    /**
     * Puts the paid description's intro in the header and its items in the paid card. Free items
     * go to the preview dialog and, for a MINI guide outside the upgrade case, to the guide's own
     * card, since the decoy card holds the paid items.
     */
    private void updateGuideProductDescriptions(ProductDescription valueDescription, ProductDescription freeDescription) {
        final Guide guide = getGuide();
        if(isViewDestroyed()) {
            TwLog.e(getClass(), "Can't update guide product description!");
            return;
        }
        if(guide != null && valueDescription != null) {
            TextView description = (TextView)findViewById(R.id.description);
            description.setText(valueDescription.intro);
            description.setVisibility(View.VISIBLE);
            TextView productTitle = (TextView)findViewById(R.id.product_title);
            productTitle.setVisibility(View.INVISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }


        ViewGroup singleGuideInfoContainer = null, fakeGuideInfoContainer;
        View singleGuideContainer = guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade ? mDecoyPackageCard : mSingleGuideCard;

        singleGuideInfoContainer = (ViewGroup) singleGuideContainer.findViewById(R.id.info);

        if(guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) {
            fakeGuideInfoContainer = (ViewGroup) mSingleGuideCard.findViewById(R.id.info);
        }
        else {
            fakeGuideInfoContainer = null;
        }


        if (singleGuideInfoContainer != null && valueDescription != null) {
            DecorationHelper.populateWhatsIncluded(valueDescription.items, singleGuideInfoContainer);
        }
        if (mPreviewInfoContainer != null && freeDescription != null) {
            DecorationHelper.populateWhatsIncluded(freeDescription.items, (ViewGroup) mPreviewInfoContainer.findViewById(R.id.whats_included_container));
        }
        if(fakeGuideInfoContainer != null && freeDescription != null) {
            DecorationHelper.populateWhatsIncluded(freeDescription.items, fakeGuideInfoContainer);
        }

    }

    /**
     * Fills a package's description. Its intro goes to the header only when the deal is the
     * current selection. Its items go to the card matching its coupon id. A deal without
     * description only logs.
     */
    private void updatePackageProductDescription(final PackageDeal packageDeal) {
        if(packageDeal == null || packageDeal.getDescription() == null) {
            TwLog.e(getClass(), "Can't update package product description!");
            return;
        }
        ProductDescription description = packageDeal.getDescription();
        PackageDeal packageDealItem = getPackageDeal();
        Guide guide = getGuide();
        if(packageDealItem != null && packageDealItem.getCouponId() == packageDeal.getCouponId()) {
            TextView descriptionView = (TextView)findViewById(R.id.description);
            // The %PRICE% token is replaced with the store price, or with the deal's own price in
            // the miniapp. While the price is 0 it becomes "...", and onInAppInformationRetrieved
            // later refills the phrasebook intro.
            if(description.intro.contains("%PRICE%")) {
                InAppPurchaseInformation inAppPurchaseInfo = mInAppPurchaseInfo.get(packageDeal.getInAppProductId());
                double price = inAppPurchaseInfo != null ? inAppPurchaseInfo.getUnformattedPrice() : (mIsMiniapp ? packageDeal.getPrice() : 0);
                String currency = inAppPurchaseInfo != null ? inAppPurchaseInfo.getCurrencyCode() : mIsMiniapp ? packageDeal.getCurrency() : getStoreCurrencyCode();
                String priceString = price != 0 ? PriceDecorationHelper.formatPrice(price, currency, RoundingMode.FLOOR, true) : "...";
                descriptionView.setText(description.intro.replace("%PRICE%", priceString));
            }
            else {
                descriptionView.setText(description.intro);
            }
            descriptionView.setVisibility(View.VISIBLE);
            TextView productTitle = (TextView)findViewById(R.id.product_title);
            productTitle.setVisibility(View.INVISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }


        if (packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
            DecorationHelper.populateWhatsIncluded(description.items, (ViewGroup) mUnlimitedPackageCard.findViewById(R.id.info));
        }
        else if (packageDeal.getCouponId() == getResources().getInteger(R.integer.decoy_package_coupon_id) && (guide == null || guide.getProductType() != GuideProductType.MINI || mIsUpgrade)) {
            DecorationHelper.populateWhatsIncluded(description.items, (ViewGroup) mDecoyPackageCard.findViewById(R.id.info));
        }
        else if (packageDeal.getCouponId() == getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
            DecorationHelper.populateWhatsIncluded(description.items, (ViewGroup) mGiftUnlimitedPackageCard.findViewById(R.id.info));
        }
        else if(packageDeal.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
            DecorationHelper.populateWhatsIncluded(description.items, (ViewGroup) mPhrasebookPackageCard.findViewById(R.id.info));
        }

    }

    /**
     * Chooses the fragment for an item. A guide gets the container upsell fragment when this is a
     * single-guide app and it is either not the miniapp or the guide's location differs from the
     * app's guide, or when an upsell partner id is set. Packages always get this fragment, and any
     * other type throws.
     */
    public static PurchaseFragment newInstance(PurchasableItem purchasableItem, Context context) {
        PurchaseFragment ret;
        if (purchasableItem instanceof Guide) {
            Guide guide = (Guide)purchasableItem;
            if (SingleGuideAppUtils.isSingleGuideApp(context)
                    && (!context.getResources().getBoolean(R.bool.is_garsavex_miniapp) ||
                    SingleGuideAppUtils.getSingleGuideId(context) != guide.getLocationId())
                 || !ApiManager.getInstance().getApiUpSellPartnerId().isEmpty()) {
                ret = new SingleGuideAppContainerUpSellFragment();
            } else {
                ret = new UniversalPurchaseFragment();
            }
        } else if (purchasableItem instanceof PackageDeal) {

            ret = new UniversalPurchaseFragment();
        } else {
            throw new IllegalArgumentException("Unknown purchasable ite m: " + purchasableItem + "\nCould not instantiate PurchaseFragment for this item!");
        }
        ret.setPurchasableItem(purchasableItem);
        return ret;
    }

    /**
     * Handles the pending-restore prompt. Accepting downloads or upgrades a value guide, or
     * fetches the preview or basic version of a non-value guide by its product type.
     */
    private class PendingGuideRestoreDialogClickListener implements DialogInterface.OnClickListener {

        private boolean mIsValue;

        PendingGuideRestoreDialogClickListener(boolean value) {
            mIsValue = value;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                return;
            }

            PurchasableItem item = getMainPurchasableItem();
            if(!(item instanceof Guide)) {
                return;
            }

            Guide activeTarget = (Guide) item;
            if (mIsValue) {
                downloadOrUpgrade(activeTarget, false);
            }
            else {
                switch (activeTarget.getProductType()) {
                    case PREMIUM:
                        downloadPreviewGuide(activeTarget);
                        break;
                    case MINI:
                        downloadBasicGuide(activeTarget);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Failed acquisition: unlocks orientation, removes the waiting dialog, redraws, and shows the
     * server message if one exists or a generic toast otherwise.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AcquireGuideFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        updateViews();
        String errorMessage = event.getErrorMessage();
        if(!TextUtils.isEmpty(errorMessage)) {
            getDialogManager().showInfo(errorMessage);
        }
        else {
            showGenericErrorToast();
        }
    }

    /**
     * Successful acquisition: logs it, then downloads. The preview flag passed to logging is true
     * when the guide was downloaded and accessible but not a value guide, meaning a paid upgrade
     * from the preview.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
        Guide activeTarget = getTransientGuide();
        InAppPurchaseInformation purchaseInfo = mInAppPurchaseInfo.get(activeTarget.getInAppProductId());

        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();


        Integer couponId = getCouponId(mOriginalGuide.getInAppProductId());
        String originalCouponCode = getCouponCode(mOriginalGuide.getInAppProductId());
        String discountedCouponCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());


        // A non-zero coupon id marks a coupon redemption, which logGuideAcquisition skips.
        logGuideAcquisition(couponId != 0,
                purchaseInfo, activeTarget.getProductType() == GuideProductType.PREMIUM,
                guideList.isDownloaded(activeTarget.getGuideId(), getLanguage()) && guideList.isAccessible(activeTarget.getGuideId(), signedInUserId) && !guideList.isValue(activeTarget.getGuideId()),
                activeTarget, !TextUtils.isEmpty(discountedCouponCode) ? discountedCouponCode : originalCouponCode
        );
        dismissWaitingDialog();
        if (event.isValue()) {
            downloadOrUpgrade(activeTarget, mIsCouponRedeem);
        }
        else {
            // The delay is chosen when posted: 500 ms if an ad is already loaded, 1500 ms
            // otherwise. The ad is checked again when the task runs, so one that loaded during the
            // wait is still shown.
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mInterstitial != null) {
                        mInterstitial.show();
                    }
                }
            }, mInterstitial != null ? 500 : 1500);
            if (activeTarget.getProductType() == GuideProductType.PREMIUM) {
                downloadPreviewGuide(getGuide());
            } else {
                downloadBasicGuide(activeTarget);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AcquirePackageFailedEvent event) {
        // Resets the selection to the main item, dropping any package chosen from another card,
        // before reporting the error.
        setPurchasableItem(getMainPurchasableItem());
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        String errorMessage = event.getErrorMessage();
        if(!TextUtils.isEmpty(errorMessage)) {
            getDialogManager().showInfo(errorMessage);
        }
        else {
            showGenericErrorToast();
        }
    }

    /**
     * After a package purchase, this logs, redraws and re-runs the coupon check. It then shows the
     * server message if present, opens the phrasebook intro or the advertisement prompt, and
     * finishes. With a message, those steps wait until the dialog is dismissed.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AcquirePackageSuccessfulEvent event) {
        logPackagePurchase(getPackageDeal(), false);
        dismissWaitingDialog();
        setPurchasableItem(getMainPurchasableItem());
        updateViews();
        doHasValidRequest();
        final String message = event.getMessage();
        final boolean isPhrasebookPackage = event.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id);
        if(message != null && !message.isEmpty()) {
            getDialogManager().showInfo(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityHelper.unlockOrientation(getActivity());
                    // For phrasebook packages the advertisement is shown only when the intro
                    // screen is not shown.
                    if(!isPhrasebookPackage || !PhrasebookIntroActivity.show(getActivity())) {
                        AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.tripcloud_advertisement_message_package_purchase));
                    }
                    finish();
                }
            });
        }
        else {
            ActivityHelper.unlockOrientation(getActivity());
            if(!isPhrasebookPackage || !PhrasebookIntroActivity.show(getActivity())) {
                AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.tripcloud_advertisement_message_package_purchase));
            }
            finish();
        }

    }

    /**
     * A changed package list can change ownership flags, so the cards are redrawn.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(PackageListUpdatedEvent event) {
        updateViews();
    }

    /**
     * Same cleanup and error reporting as a failed acquisition.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(RestorePurchasesFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        updateViews();
        String errorMessage = event.getErrorMessage();
        if(!TextUtils.isEmpty(errorMessage)) {
            getDialogManager().showInfo(errorMessage);
        }
        else {
            showGenericErrorToast();
        }
    }

    /**
     * Dispatches on the item selected when the restore finished, then resets the selection to the
     * main item.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(RestorePurchasesSuccessfulEvent event) {
        dismissWaitingDialog();

        PurchasableItem activeTarget = getPurchasableItem();
        if(activeTarget instanceof Guide) {
            onGuideRestorePurchaseSuccessful(getTransientGuide(), event);
        }
        else if(activeTarget instanceof PackageDeal){
            onPackageRestorePurchaseSuccessful(getPackageDeal(), event);
        }

        setPurchasableItem(getMainPurchasableItem());
    }

    /**
     * Only the first restored package is considered, and an empty list gives an error toast. When
     * it is linked to the signed-in user, the flow finishes like a purchase. Otherwise a dialog
     * shows the linked account's email and offers sign-in.
     */
    private void onPackageRestorePurchaseSuccessful(PackageDeal packageDeal, RestorePurchasesSuccessfulEvent event) {
        updateViews();
        List<PackageRestoredPurchase> restoredPurchases = event.getPackageRestoredPurchases();
        PackageRestoredPurchase linkedData = !restoredPurchases.isEmpty() ? restoredPurchases.get(0) : null;

        if(linkedData == null) {
            showGenericErrorToast();
            return;
        }
        boolean isPhrasebookPackage = packageDeal.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id);
        logPackagePurchase(packageDeal, true);
        if (linkedData.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
            ActivityHelper.unlockOrientation(getActivity());
            if(!isPhrasebookPackage || !PhrasebookIntroActivity.show(getActivity())) {
                AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.tripcloud_advertisement_message_package_purchase));
            }
            finish();
        } else {
            getDialogManager().showPromptUser(null, getString(R.string.sync_purchase_linked_to_others_message, "\n\n" + linkedData.getLinkedUserEmail()), null, getString(R.string.signed_out_account_fragment_action_sign_in), getString(R.string.dialog_no_thanks), null)
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startActivity(AccountActivity.newAccountIntent(getActivity()));
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
        }
    }

    /**
     * Same linked-user check as for packages. A match downloads or upgrades the guide, and a
     * mismatch offers sign-in. The restore is logged before either branch runs.
     */
    private void onGuideRestorePurchaseSuccessful(TransientGuide activeTarget, RestorePurchasesSuccessfulEvent event) {
        updateViews();
        List<GuideRestoredPurchase> restoredPurchases = event.getGuideRestoredPurchases();
        GuideRestoredPurchase linkedData = !restoredPurchases.isEmpty() ? restoredPurchases.get(0) : null;
        if(linkedData == null) {
            showGenericErrorToast();
            return;
        }

        InAppPurchaseInformation purchaseInfo = mInAppPurchaseInfo.get(activeTarget.getInAppProductId());

        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();

        Integer couponId = getCouponId(mOriginalGuide.getInAppProductId());
        String originalCouponCode = getCouponCode(mOriginalGuide.getInAppProductId());
        String discountedCouponCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());


        logGuideAcquisition(couponId != 0,
                purchaseInfo, activeTarget.getProductType() == GuideProductType.PREMIUM,
                guideList.isDownloaded(activeTarget.getGuideId(), getLanguage()) && guideList.isAccessible(activeTarget.getGuideId(), signedInUserId) && !guideList.isValue(activeTarget.getGuideId()),
                activeTarget, !TextUtils.isEmpty(discountedCouponCode) ? discountedCouponCode : originalCouponCode
                );

        if (linkedData.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
            downloadOrUpgrade(activeTarget, mIsCouponRedeem);
        } else {
            getDialogManager().showPromptUser(null, getString(R.string.sync_purchase_linked_to_others_message, "\n\n" + linkedData.getLinkedUserEmail()), null, getString(R.string.signed_out_account_fragment_action_sign_in), getString(R.string.dialog_no_thanks), null)
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startActivity(AccountActivity.newAccountIntent(getActivity()));
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
        }
    }

}
