package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.travelquiz.TravelQuizDifficulty;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Affiliate;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.annotations.NotNull;

/**
 * The app's single entry point for analytics. Every {@link Analyzer} call is handed on to each
 * registered analyzer, in registration order. Analyzers register themselves with
 * {@link #addAnalyzer(Analyzer)} once they are set up (the Adjust analyzer does so at the end of
 * its {@code initialize}).
 */
public final class AnalyticsManager implements Analyzer {

    public static final String EVENT_TYPE_GUIDE_DELETE = "guide_delete";
    public static final String ATTRIBUTE_VALUE = "value";

    private static AnalyticsManager sInstance;

    private final List<Analyzer> mAnalyzers = new CopyOnWriteArrayList<>();
    private Context mApplicationContext;

    private AnalyticsManager() {
    }

    public static synchronized AnalyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsManager();
        }
        return sInstance;
    }

    /**
     * Keeps the application context. The analyzers are set up by their own owners and then
     * registered here, so this does not initialise them a second time.
     */
    @Override
    public void initialize(Context applicationContext) {
        mApplicationContext = applicationContext.getApplicationContext();
    }

    /** Registers an analyzer; the same instance is only registered once. */
    public void addAnalyzer(Analyzer analyzer) {
        if (analyzer != null && analyzer != this && !mAnalyzers.contains(analyzer)) {
            mAnalyzers.add(analyzer);
        }
    }

    public void removeAnalyzer(Analyzer analyzer) {
        mAnalyzers.remove(analyzer);
    }

    /** A trip was created for the given guide (null when the guide is not listed). */
    public void logTripCreated(TransientGuide guide) {
        TwLog.i(getClass(), "Trip created for guide: " + (guide == null ? "unknown" : guide.getGuideId()));
    }

    /**
     * An event without an analyzer method of its own: its type, attributes and the optional
     * customer value increase.
     */
    public void logCustomEvent(String eventType, Map<String, Object> attributes, Long customerValueIncrease) {
        TwLog.i(getClass(), "Custom event " + eventType + " " + attributes
                + (customerValueIncrease == null ? "" : " value +" + customerValueIncrease));
    }

    @Override
    public void setClientId(String id) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.setClientId(id);
        }
    }

    @Override
    public void logScreenView(@NotNull ScreenView screenView, Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logScreenView(screenView, activity);
        }
    }

    @Override
    public void logShortcutOpened(GuideShortcutManager.ShortcutTemplate shortcut) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logShortcutOpened(shortcut);
        }
    }

    @Override
    public void logStorageLocationChanged(boolean moved, boolean internal) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logStorageLocationChanged(moved, internal);
        }
    }

    @Override
    public void logAppRatingOptionClicked(@NotNull EventAction actionType, @NotNull String context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAppRatingOptionClicked(actionType, context);
        }
    }

    @Override
    public void logPermissionRequested(@NotNull String permissionGroup, @NotNull String permission, @NotNull String context, boolean isGranted) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPermissionRequested(permissionGroup, permission, context, isGranted);
        }
    }

    @Override
    public void logCrmReminderShown(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderShown(context, crmNotificationType, guideId);
        }
    }

    @Override
    public void logCrmReminderClicked(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderClicked(context, crmNotificationType, guideId);
        }
    }

    @Override
    public void logCrmReminderOptOut(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderOptOut(context, crmNotificationType, guideId);
        }
    }

    @Override
    public void logCrmReminderConverted(@NotNull Context context, CrmNotificationType crmNotificationType, @NotNull PurchasableItem purchasableItem, int guideId) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderConverted(context, crmNotificationType, purchasableItem, guideId);
        }
    }

    @Override
    public void logDeeplinkAppInstalled(@NotNull String platform) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDeeplinkAppInstalled(platform);
        }
    }

    @Override
    public void logGuideOpen(@NotNull AbstractFragment fragment, @NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideOpen(fragment, guide);
        }
    }

    @Override
    public void onAppOpen(@NotNull Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onAppOpen(context);
        }
    }

    @Override
    public void onAppClose(@NotNull Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onAppClose(context);
        }
    }

    @Override
    public void onViewChange(Context context, String page, Guide guide, ServerSideChapter chapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onViewChange(context, page, guide, chapter);
        }
    }

    @Override
    public void logGarsavexRecommendsChapterClicked(@NotNull ServerSideChapter chapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGarsavexRecommendsChapterClicked(chapter);
        }
    }

    @Override
    public void logIntroductionClosed(int screen) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logIntroductionClosed(screen);
        }
    }

    @Override
    public void logIntroductionAnalyticsConsentClicked(boolean accepted) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logIntroductionAnalyticsConsentClicked(accepted);
        }
    }

    @Override
    public void logGuidesPulledToRefresh() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuidesPulledToRefresh();
        }
    }

    @Override
    public void logTripPlannerPulledToRefresh() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripPlannerPulledToRefresh();
        }
    }

    @Override
    public void logTripDayTourShown() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripDayTourShown();
        }
    }

    @Override
    public void logTripDayTourDismissed() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripDayTourDismissed();
        }
    }

    @Override
    public void logTripDayTourSwiped(int page) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripDayTourSwiped(page);
        }
    }

    @Override
    public void logTripOptimizationClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripOptimizationClicked();
        }
    }

    @Override
    public void logAddedToTrip(@NotNull Facility facility) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(facility);
        }
    }

    @Override
    public void logAddedToTrip(@NotNull PlaceListItem place) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(place);
        }
    }

    @Override
    public void logAddedToTrip(@NotNull LocationTypeLabel category) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(category);
        }
    }

    @Override
    public void logContextualConsentClicked(@NotNull PrivacyConsentType type, boolean accepted) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logContextualConsentClicked(type, accepted);
        }
    }

    @Override
    public void logPrivacySettingsConsentClicked(@NotNull PrivacyConsentType type, boolean accepted) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPrivacySettingsConsentClicked(type, accepted);
        }
    }

    @Override
    public void logNetworkStatusChange(@NotNull Context context, @NotNull NetworkManagerInterface.Status status) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNetworkStatusChange(context, status);
        }
    }

    @Override
    public void logGuideImpression(@NotNull TransientGuide guide, @NotNull ScreenView screenView) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideImpression(guide, screenView);
        }
    }

    @Override
    public void logPackageDealImpression(@NotNull PackageDeal packageDeal, @NotNull ScreenView screenView) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPackageDealImpression(packageDeal, screenView);
        }
    }

    @Override
    public void logPreviewClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPreviewClicked(guide);
        }
    }

    @Override
    public void logPurchaseClicked(@NotNull PurchasableItem item) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPurchaseClicked(item);
        }
    }

    @Override
    public void logRestorePurchaseClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestorePurchaseClicked();
        }
    }

    @Override
    public void logRestorePurchaseClicked(@NotNull PurchasableItem item) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestorePurchaseClicked(item);
        }
    }

    @Override
    public void logEventDiscountClicked(@NotNull PurchasableItem item, @NotNull String code) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logEventDiscountClicked(item, code);
        }
    }

    @Override
    public void logWhatsIncludedClicked(@NotNull PurchasableItem item) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWhatsIncludedClicked(item);
        }
    }

    @Override
    public void logGiftAPackageLostVoucherClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGiftAPackageLostVoucherClicked();
        }
    }

    @Override
    public void logCouponClicked(@NotNull PurchasableItem item) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCouponClicked(item);
        }
    }

    @Override
    public void logCouponRedeem(@NotNull Context context, @NotNull PurchasableItem item, String code, String result) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCouponRedeem(context, item, code, result);
        }
    }

    @Override
    public void logUpdateGuideClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logUpdateGuideClicked(guide);
        }
    }

    @Override
    public void logDownloadFullGuideClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadFullGuideClicked(guide);
        }
    }

    @Override
    public void logDownloadMapClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadMapClicked(guide);
        }
    }

    @Override
    public void logDownloadPhotosClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadPhotosClicked(guide);
        }
    }

    @Override
    public void logUpgradeClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logUpgradeClicked(guide);
        }
    }

    @Override
    public void logDeleteGuideClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDeleteGuideClicked(guide);
        }
    }

    @Override
    public void logFlightBookingClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logFlightBookingClicked(guide);
        }
    }

    @Override
    public void logHotelBookingClicked(@NotNull GuideLocation gLocation, @NotNull Guide guide, @NotNull AccommodationEventLabel label) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHotelBookingClicked(gLocation, guide, label);
        }
    }

    @Override
    public void logRestaurantBookingClicked(@NotNull RestaurantEventLabel label) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestaurantBookingClicked(label);
        }
    }

    @Override
    public void logTourBookingClicked(@NotNull TourEventLabel label, @NotNull Guide guide, @NotNull Tour tour) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTourBookingClicked(label, guide, tour);
        }
    }

    @Override
    public void logTravelDealBookingClicked(@NotNull Guide guide, @NotNull ServerSideChapter chapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTravelDealBookingClicked(guide, chapter);
        }
    }

    @Override
    public void logExternalMapsLinkClicked(@NotNull String packageName) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logExternalMapsLinkClicked(packageName);
        }
    }

    @Override
    public void logNearMeNowOpened(@NotNull Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNearMeNowOpened(context);
        }
    }

    @Override
    public void logNavigationToFacilityStarted() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToFacilityStarted();
        }
    }

    @Override
    public void logNavigationToPinStarted() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToPinStarted();
        }
    }

    @Override
    public void logNavigationToPoiStarted(@NotNull LocationTypeLabel type) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToPoiStarted(type);
        }
    }

    @Override
    public void logPOIOpen(@NotNull AbstractFragment fragment, @NotNull Guide guide, @NotNull GuideLocation poi) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPOIOpen(fragment, guide, poi);
        }
    }

    @Override
    public void logPublisherRatingClicked(@NotNull Publisher publisher) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPublisherRatingClicked(publisher);
        }
    }

    @Override
    public void logYelpOpened(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logYelpOpened(affiliate, poi, guide);
        }
    }

    @Override
    public void logReturnedFromYelp(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logReturnedFromYelp(affiliate, poi, guide);
        }
    }

    @Override
    public void logYelpShown(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logYelpShown(affiliate, poi, guide);
        }
    }

    @Override
    public void logChapterClicked(@NotNull String guideId, int chapterIndex, int action) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logChapterClicked(guideId, chapterIndex, action);
        }
    }

    @Override
    public void logPhrasebookSectionViewed(@NotNull String section) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPhrasebookSectionViewed(section);
        }
    }

    @Override
    public void logPhrasebookPhraseClicked(@NotNull String section) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPhrasebookPhraseClicked(section);
        }
    }

    @Override
    public void logPlaceFiltersApplied(@NotNull String filters) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPlaceFiltersApplied(filters);
        }
    }

    @Override
    public void logTripStartDateSet(int stage) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripStartDateSet(stage);
        }
    }

    @Override
    public void logPinCreated(boolean isPublic) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPinCreated(isPublic);
        }
    }

    @Override
    public void logPoiPhotoUploadClicked(@NotNull String source) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPoiPhotoUploadClicked(source);
        }
    }

    @Override
    public void logPoiPhotoUploaded(boolean success) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPoiPhotoUploaded(success);
        }
    }

    @Override
    public void logNotificationsToggle(@NotNull AbstractFragment fragment, boolean enabledRemoteNotifications) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNotificationsToggle(fragment, enabledRemoteNotifications);
        }
    }

    @Override
    public void logTourRecommendationsToggle(@NotNull AbstractFragment fragment, boolean enabledTourAssistant) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTourRecommendationsToggle(fragment, enabledTourAssistant);
        }
    }

    @Override
    public void logGuideDownloadStatusIndicatorClicked(@NotNull Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideDownloadStatusIndicatorClicked(guide);
        }
    }

    @Override
    public void logOutdatedGuideOpened(int status) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logOutdatedGuideOpened(status);
        }
    }

    @Override
    public void logHomeBaseSet(@NotNull String source) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHomeBaseSet(source);
        }
    }

    @Override
    public void logHomeBaseBookingDialogButtonClick(@NotNull String option) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHomeBaseBookingDialogButtonClick(option);
        }
    }

    @Override
    public void logWelcomeOfferClicked(@NotNull String offer) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomeOfferClicked(offer);
        }
    }

    @Override
    public void logWelcomeRecentGuideClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomeRecentGuideClicked();
        }
    }

    @Override
    public void logWelcomeRecentTripClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomeRecentTripClicked();
        }
    }

    @Override
    public void logWelcomePopularGuideClicked() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomePopularGuideClicked();
        }
    }

    @Override
    public void logWelcomeAccountClicked(@NotNull String source) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logWelcomeAccountClicked(source);
        }
    }

    @Override
    public void onActivityStart(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityStart(activity);
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityStop(activity);
        }
    }

    @Override
    public void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide guide, boolean isUpgradingGuide, InAppPurchaseInformation inAppPurchaseInformation, String couponCode, PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logBasicGuidePurchase(fragment, guide, isUpgradingGuide, inAppPurchaseInformation, couponCode, purchaseSource);
        }
    }

    @Override
    public void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide guide, boolean isUpgradingGuide, InAppPurchaseInformation inAppPurchaseInformation, String couponCode, PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPremiumGuidePurchase(fragment, guide, isUpgradingGuide, inAppPurchaseInformation, couponCode, purchaseSource);
        }
    }

    @Override
    public void logPackageDealPurchase(AbstractFragment fragment, PackageDeal packageDeal, InAppPurchaseInformation inAppPurchaseInformation, int currentBogoLevel, String referrerId, PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPackageDealPurchase(fragment, packageDeal, inAppPurchaseInformation, currentBogoLevel, referrerId, purchaseSource);
        }
    }

    @Override
    public void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem purchasableItem, boolean isInitialPurchase, String purchaseToken, int guideOrPackageId, MobilePurchaseType mobilePurchaseType, boolean isBogoPromocode, int currentBogoLevel, PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logFreeInAppPurchase(fragment, purchasableItem, isInitialPurchase, purchaseToken, guideOrPackageId, mobilePurchaseType, isBogoPromocode, currentBogoLevel, purchaseSource);
        }
    }

    @Override
    public void logInAppPurchaseRestore(@NotNull AbstractFragment fragment, @NotNull PurchasableItem item, @NotNull String couponCode) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logInAppPurchaseRestore(fragment, item, couponCode);
        }
    }

    @Override
    public void logSignInAttempted(@NotNull IdentityProvider provider, boolean newUser, boolean done, int newsletterState) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignInAttempted(provider, newUser, done, newsletterState);
        }
    }

    @Override
    public void logSignUpAttempted(IdentityProvider provider, boolean done, int newsletterState) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignUpAttempted(provider, done, newsletterState);
        }
    }

    @Override
    public void logGameCompleted(TravelQuizDifficulty difficultyLevel) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGameCompleted(difficultyLevel);
        }
    }

    @Override
    public void logAbTestVariantAssigned(String abTestName, String assignedVariant) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAbTestVariantAssigned(abTestName, assignedVariant);
        }
    }

    @Override
    public void logSignedOut(boolean isRegisteredUser, IdentityProvider provider) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignedOut(isRegisteredUser, provider);
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityResume(activity);
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityPause(activity);
        }
    }
}
