/*
 * Reports purchase revenue, free redemptions and completed sign-ups to Adjust, as one of the
 * analyzers kept by AnalyticsManager. initialize must run first: it reads every event token from
 * string resources, configures the Adjust SDK for production with a log level that follows TwLog,
 * enables it only when Adjust consent has been granted, and registers this analyzer. Paid basic
 * guide, premium guide and package purchases share logGeneralPurchase, which converts the price to
 * euros before tracking revenue. Activity resume and pause are passed on to Adjust, and the
 * remaining Analyzer callbacks have empty bodies.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.activities.travelquiz.TravelQuizDifficulty;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.CurrencyConversionManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Affiliate;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.Publisher;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Tour;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.CrmNotificationType;

import org.jetbrains.annotations.NotNull;

/**
 * Event token fields are filled only by initialize, so that method has to run before any logging
 * call reaches this class.
 */
public class AdjustAdEvenAnalyzer implements Analyzer {
    /**
     * Empty. In this class, Adjust receives only purchases, redemptions, sign-ups and activity
     * resume and pause, so the client id and most interaction callbacks below are ignored.
     */
    @Override
    public void setClientId(String id) {

    }

    @Override
    public void logScreenView(@NotNull ScreenView screenView, Activity activity) {

    }

    @Override
    public void logShortcutOpened(GuideShortcutManager.ShortcutTemplate shortcut) {

    }

    @Override
    public void logStorageLocationChanged(boolean moved, boolean internal) {

    }

    /**
     * Token for package deal revenue events, read from resources in initialize. The token fields
     * below are filled the same way.
     */
    private String mEventTokenPackageDealPurchase;

    @Override
    public void logAppRatingOptionClicked(@NotNull EventAction actionType, @NotNull String context) {

    }

    @Override
    public void logPermissionRequested(@NotNull String permissionGroup, @NotNull String permission, @NotNull String context, boolean isGranted) {

    }

    @Override
    public void logCrmReminderShown(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId) {

    }

    @Override
    public void logCrmReminderClicked(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId) {

    }

    @Override
    public void logCrmReminderOptOut(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId) {

    }

    @Override
    public void logCrmReminderConverted(@NotNull Context context, CrmNotificationType crmNotificationType, @NotNull PurchasableItem purchasableItem, int guideId) {

    }

    @Override
    public void logDeeplinkAppInstalled(@NotNull String platform) {

    }

    @Override
    public void logGuideOpen(@NotNull AbstractFragment fragment, @NotNull Guide guide) {

    }

    /**
     * App open and close are not reported here. Adjust's session state follows onActivityResume
     * and onActivityPause instead.
     */
    @Override
    public void onAppOpen(@NotNull Context context) {

    }

    @Override
    public void onAppClose(@NotNull Context context) {

    }

    /**
     * Tokens used by logBasicGuidePurchase, logPremiumGuidePurchase, logFreeInAppPurchase and
     * logSignUpAttempted respectively, all filled by initialize.
     */
    private String mEventTokenBasicGuidePurchase;
    private String mEventTokenPremiumGuidePurchase;
    private String mEventTokenRedeemPackage;
    private String mEventTokenRedeemGuide;
    private String mEventTokenBogoShare;
    private String mEventTokenLocationShare;
    private String mEventTokenSignup;

    @Override
    public void onViewChange(Context context, String page, Guide guide, ServerSideChapter chapter) {

    }

    @Override
    public void logGarsavexRecommendsChapterClicked(@NotNull ServerSideChapter chapter) {

    }

    @Override
    public void logIntroductionClosed(int screen) {

    }

    @Override
    public void logIntroductionAnalyticsConsentClicked(boolean accepted) {

    }

    @Override
    public void logGuidesPulledToRefresh() {

    }

    @Override
    public void logTripPlannerPulledToRefresh() {

    }

    @Override
    public void logTripDayTourShown() {

    }

    @Override
    public void logTripDayTourDismissed() {

    }

    @Override
    public void logTripDayTourSwiped(int page) {

    }

    @Override
    public void logTripOptimizationClicked() {

    }

    @Override
    public void logAddedToTrip(@NotNull Facility facility) {

    }

    @Override
    public void logAddedToTrip(@NotNull PlaceListItem place) {

    }

    @Override
    public void logAddedToTrip(@NotNull LocationTypeLabel category) {

    }

    @Override
    public void logContextualConsentClicked(@NotNull PrivacyConsentType type, boolean accepted) {

    }

    @Override
    public void logPrivacySettingsConsentClicked(@NotNull PrivacyConsentType type, boolean accepted) {

    }

    @Override
    public void logNetworkStatusChange(@NotNull Context context, @NotNull NetworkManagerInterface.Status status) {

    }

    @Override
    public void logGuideImpression(@NotNull TransientGuide guide, @NotNull ScreenView screenView) {

    }

    @Override
    public void logPackageDealImpression(@NotNull PackageDeal packageDeal, @NotNull ScreenView screenView) {

    }

    @Override
    public void logPreviewClicked(@NotNull Guide guide) {

    }

    /**
     * Only the click is seen here, and nothing is sent. Revenue reaches Adjust once a purchase
     * completes, through logBasicGuidePurchase and the methods beside it.
     */
    @Override
    public void logPurchaseClicked(@NotNull PurchasableItem item) {

    }

    @Override
    public void logRestorePurchaseClicked() {

    }

    @Override
    public void logRestorePurchaseClicked(@NotNull PurchasableItem item) {

    }

    @Override
    public void logEventDiscountClicked(@NotNull PurchasableItem item, @NotNull String code) {

    }

    @Override
    public void logWhatsIncludedClicked(@NotNull PurchasableItem item) {

    }

    @Override
    public void logGiftAPackageLostVoucherClicked() {

    }

    @Override
    public void logCouponClicked(@NotNull PurchasableItem item) {

    }

    /**
     * Coupon redemptions send no Adjust event here. Free item redemptions reach Adjust through
     * logFreeInAppPurchase.
     */
    @Override
    public void logCouponRedeem(@NotNull Context context, @NotNull PurchasableItem item, String code, String result) {

    }

    @Override
    public void logUpdateGuideClicked(@NotNull Guide guide) {

    }

    @Override
    public void logDownloadFullGuideClicked(@NotNull Guide guide) {

    }

    @Override
    public void logDownloadMapClicked(@NotNull Guide guide) {

    }

    @Override
    public void logDownloadPhotosClicked(@NotNull Guide guide) {

    }

    @Override
    public void logUpgradeClicked(@NotNull Guide guide) {

    }

    @Override
    public void logDeleteGuideClicked(@NotNull Guide guide) {

    }

    @Override
    public void logFlightBookingClicked(@NotNull Guide guide) {

    }

    @Override
    public void logHotelBookingClicked(@NotNull GuideLocation gLocation, @NotNull Guide guide, @NotNull AccommodationEventLabel label) {

    }

    @Override
    public void logRestaurantBookingClicked(@NotNull RestaurantEventLabel label) {

    }

    @Override
    public void logTourBookingClicked(@NotNull TourEventLabel label, @NotNull Guide guide, @NotNull Tour tour) {

    }

    @Override
    public void logTravelDealBookingClicked(@NotNull Guide guide, @NotNull ServerSideChapter chapter) {

    }

    @Override
    public void logExternalMapsLinkClicked(@NotNull String packageName) {

    }

    @Override
    public void logNearMeNowOpened(@NotNull Context context) {

    }

    @Override
    public void logNavigationToFacilityStarted() {

    }

    @Override
    public void logNavigationToPinStarted() {

    }

    @Override
    public void logNavigationToPoiStarted(@NotNull LocationTypeLabel type) {

    }

    @Override
    public void logPOIOpen(@NotNull AbstractFragment fragment, @NotNull Guide guide, @NotNull GuideLocation poi) {

    }

    @Override
    public void logPublisherRatingClicked(@NotNull Publisher publisher) {

    }

    @Override
    public void logYelpOpened(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide) {

    }

    @Override
    public void logReturnedFromYelp(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide) {

    }

    @Override
    public void logYelpShown(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide) {

    }

    @Override
    public void logChapterClicked(@NotNull String guideId, int chapterIndex, int action) {

    }

    @Override
    public void logPhrasebookSectionViewed(@NotNull String section) {

    }

    @Override
    public void logPhrasebookPhraseClicked(@NotNull String section) {

    }

    @Override
    public void logPlaceFiltersApplied(@NotNull String filters) {

    }

    @Override
    public void logTripStartDateSet(int stage) {

    }

    @Override
    public void logPinCreated(boolean isPublic) {

    }

    @Override
    public void logPoiPhotoUploadClicked(@NotNull String source) {

    }

    @Override
    public void logPoiPhotoUploaded(boolean success) {

    }

    @Override
    public void logNotificationsToggle(@NotNull AbstractFragment fragment, boolean enabledRemoteNotifications) {

    }

    @Override
    public void logTourRecommendationsToggle(@NotNull AbstractFragment fragment, boolean enabledTourAssistant) {

    }

    @Override
    public void logGuideDownloadStatusIndicatorClicked(@NotNull Guide guide) {

    }

    @Override
    public void logOutdatedGuideOpened(int status) {

    }

    @Override
    public void logHomeBaseSet(@NotNull String source) {

    }

    @Override
    public void logHomeBaseBookingDialogButtonClick(@NotNull String option) {

    }

    @Override
    public void logWelcomeOfferClicked(@NotNull String offer) {

    }

    @Override
    public void logWelcomeRecentGuideClicked() {

    }

    @Override
    public void logWelcomeRecentTripClicked() {

    }

    @Override
    public void logWelcomePopularGuideClicked() {

    }

    @Override
    public void logWelcomeAccountClicked(@NotNull String source) {

    }

    /**
     * Start and stop are ignored. Only resume and pause are passed on to Adjust.
     */
    @Override
    public void onActivityStart(Activity activity) {

    }

    @Override
    public void onActivityStop(Activity activity) {

    }

    /**
     * Sends a revenue event under the basic guide token. The guide, upgrade flag, coupon code and
     * purchase source are not passed on.
     */
    @Override
    public void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide guide,
                                      boolean isUpgradingGuide, InAppPurchaseInformation inAppPurchaseInformation, String couponCode
            , PurchaseSource purchaseSource) {
        logGeneralPurchase(fragment, inAppPurchaseInformation, mEventTokenBasicGuidePurchase);
    }

    /**
     * Same as the basic purchase but under the premium guide token. Only price and currency reach
     * Adjust.
     */
    @Override
    public void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide guide,
                                        boolean isUpgradingGuide, InAppPurchaseInformation inAppPurchaseInformation, String couponCode,
                                        PurchaseSource purchaseSource){
        logGeneralPurchase(fragment, inAppPurchaseInformation, mEventTokenPremiumGuidePurchase);
    }

    /**
     * Revenue event under the package deal token. The bogo level, referrer id and purchase source
     * are dropped.
     */
    @Override
    public void logPackageDealPurchase(AbstractFragment fragment, PackageDeal packageDeal,
                                       InAppPurchaseInformation inAppPurchaseInformation, int currentBogoLevel, String referrerId,
                                       PurchaseSource purchaseSource){
        logGeneralPurchase(fragment, inAppPurchaseInformation, mEventTokenPackageDealPurchase);
    }

    /**
     * Free redemptions carry no revenue. The token is chosen by item type, with PackageDeal
     * checked before Guide, and the item's common name is attached as the "name" callback
     * parameter.
     */
    @Override
    public void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem purchasableItem, boolean isInitialPurchase,
                                     String purchaseToken, int guideOrPackageId, MobilePurchaseType mobilePurchaseType, boolean isBogoPromocode,
                                     int currentBogoLevel, PurchaseSource purchaseSource){
        String eventToken = null;

        if(purchasableItem instanceof PackageDeal){
            eventToken = mEventTokenRedeemPackage;
        } else if(purchasableItem instanceof Guide){
            eventToken = mEventTokenRedeemGuide;
        }
        AdjustEvent redeem = new AdjustEvent(eventToken);
        redeem.addCallbackParameter("name", purchasableItem.getCommonName());
        Adjust.trackEvent(redeem);

        TwLog.i(getClass(), "Free in-app purchase redeemed: "+purchasableItem.getCommonName());
    }

    /**
     * Restored purchases send no revenue event. Only new purchases reach Adjust.
     */
    @Override
    public void logInAppPurchaseRestore(@NotNull AbstractFragment fragment, @NotNull PurchasableItem item, @NotNull String couponCode){

    }

    /**
     * Sign-ins are not tracked. Only completed sign-ups are sent, through logSignUpAttempted.
     */
    @Override
    public void logSignInAttempted(@NotNull IdentityProvider provider, boolean newUser, boolean done, int newsletterState) {

    }

    @Override
    public void logSignUpAttempted(IdentityProvider provider, boolean done, int newsletterState) {
        // only completed sign-ups are tracked
        if(!done){
            return;
        }
        // Four callback parameters describe the new user: the app language as an enum name, the
        // identity provider's unique name, the form factor as a lowercased enum name, and the
        // device's ISO country code.
        AdjustEvent signup = new AdjustEvent(mEventTokenSignup);
        signup.addCallbackParameter("language", LanguageManager.getInstance().getAppLanguage().name());
        signup.addCallbackParameter("identity provider", provider.getUniqueProviderName());
        signup.addCallbackParameter("form factor", DeviceInfo.getFormFactor().name().toLowerCase());
        signup.addCallbackParameter("country code", DeviceInfo.getInstance().getCountryIso());
        Adjust.trackEvent(signup);
    }


    @Override
    public void logGameCompleted(TravelQuizDifficulty difficultyLevel) {

    }

    @Override
    public void logAbTestVariantAssigned(String abTestName, String assignedVariant) {

    }

    @Override
    public void logSignedOut(boolean isRegisteredUser, IdentityProvider provider) {

    }

    /**
     * Fills every token field before starting Adjust, and registers this analyzer with
     * AnalyticsManager only at the end. As a result, events are dispatched here only after the SDK
     * has been configured.
     */
    @Override
    public void initialize(Context applicationContext) {

        mEventTokenPackageDealPurchase = applicationContext.getString(R.string.adjust_event_token_package_deal_purchase);
        mEventTokenBasicGuidePurchase = applicationContext.getString(R.string.adjust_event_token_basic_guide_purchase);
        mEventTokenPremiumGuidePurchase = applicationContext.getString(R.string.adjust_event_token_premium_guide_purchase);
        mEventTokenBogoShare = applicationContext.getString(R.string.adjust_event_token_bogo_share);
        mEventTokenLocationShare = applicationContext.getString(R.string.adjust_event_token_location_share);
        mEventTokenSignup = applicationContext.getString(R.string.adjust_event_token_signup);
        mEventTokenRedeemPackage = applicationContext.getString(R.string.adjust_event_token_redeem_package);
        mEventTokenRedeemGuide = applicationContext.getString(R.string.adjust_event_token_redeem_guide);


        String appToken = applicationContext.getString(R.string.adjust_tracking_apptoken);
        // The environment is always production in this method. No sandbox setting is chosen here.
        String environment = "production";

        AdjustConfig config = new AdjustConfig(applicationContext.getApplicationContext(), appToken, environment);
        // Verbose SDK logging only when app logging is on, INFO otherwise.
        LogLevel logLevel = TwLog.isLoggingEnabled() ? LogLevel.VERBOSE : LogLevel.INFO;
        config.setLogLevel(logLevel);

        // Adjust is started before consent is checked. The following step then switches tracking
        // on or off.
        Adjust.onCreate(config);

        // disable adjust until consent is given
        final boolean isAdjustEnabled = PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.ADJUST);
        // While consent is not granted, Adjust is disabled, and it does not send the trackEvent
        // calls made by the methods above.
        Adjust.setEnabled(isAdjustEnabled);
        AnalyticsManager.getInstance().addAnalyzer(this);
    }

    /**
     * Null purchase information is reported to the crash logger as an IllegalArgumentException,
     * and no event is sent.
     */
    private void logGeneralPurchase(AbstractFragment fragment, InAppPurchaseInformation purchaseInformation, String eventToken) {

        if(purchaseInformation == null){

            CrashLogger.getInstance().logException(new IllegalArgumentException("Received null in-app purchase information for event token: "+eventToken));
            return;
        }

        String currencyType = purchaseInformation.getCurrencyCode();
        double purchasePrice = purchaseInformation.getUnformattedPrice();

        // With an empty currency code, the price is used as it is and a warning is logged. EUR
        // prices pass straight through. Any other currency, for example 4.99 in USD, is converted
        // through CurrencyConversionManager.toEuro and read back with doubleValue().
        if(StringUtils.isEmptyString(currencyType)){
            TwLog.w(getClass(), "Currency code is not defined in inAppPurchase!");
        } else if(!"EUR".equals(currencyType)){

            TwLog.i(getClass(), "Converting " + purchasePrice + " " + currencyType + " to EUR.");
            // If the conversion throws either exception, the error is logged and the price keeps
            // its unconverted value.
            try {
                purchasePrice = CurrencyConversionManager.getInstance().toEuro(currencyType, purchasePrice).doubleValue();
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                TwLog.e(getClass(), "Can't convert currency to EUR "+currencyType, e);
            }
        }

        // The revenue currency passed to Adjust is the fixed string EUR.
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.setRevenue(purchasePrice, "EUR");
        Adjust.trackEvent(adjustEvent);

        TwLog.i(getClass(), "In-app purchase completed for: " + purchasePrice + " EUR.");
    }

    /**
     * Resume and pause are passed on so that Adjust can follow the app's foreground sessions.
     */
    @Override
    public void onActivityResume(Activity activity) {
        Adjust.onResume();
    }

    @Override
    public void onActivityPause(Activity activity) {
        Adjust.onPause();
    }
}
