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
import org.jetbrains.annotations.NotNull;

/**
 * One analytics back end. {@link AnalyticsManager} hands every call to each registered analyzer.
 */
public interface Analyzer {
    void setClientId(String id);

    void logScreenView(@NotNull ScreenView screenView, Activity activity);

    void logShortcutOpened(GuideShortcutManager.ShortcutTemplate shortcut);

    void logStorageLocationChanged(boolean moved, boolean internal);

    void logAppRatingOptionClicked(@NotNull EventAction actionType, @NotNull String context);

    void logPermissionRequested(@NotNull String permissionGroup, @NotNull String permission, @NotNull String context, boolean isGranted);

    void logCrmReminderShown(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId);

    void logCrmReminderClicked(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId);

    void logCrmReminderOptOut(@NotNull Context context, CrmNotificationType crmNotificationType, int guideId);

    void logCrmReminderConverted(@NotNull Context context, CrmNotificationType crmNotificationType, @NotNull PurchasableItem purchasableItem, int guideId);

    void logDeeplinkAppInstalled(@NotNull String platform);

    void logGuideOpen(@NotNull AbstractFragment fragment, @NotNull Guide guide);

    void onAppOpen(@NotNull Context context);

    void onAppClose(@NotNull Context context);

    void onViewChange(Context context, String page, Guide guide, ServerSideChapter chapter);

    void logGarsavexRecommendsChapterClicked(@NotNull ServerSideChapter chapter);

    void logIntroductionClosed(int screen);

    void logIntroductionAnalyticsConsentClicked(boolean accepted);

    void logGuidesPulledToRefresh();

    void logTripPlannerPulledToRefresh();

    void logTripDayTourShown();

    void logTripDayTourDismissed();

    void logTripDayTourSwiped(int page);

    void logTripOptimizationClicked();

    void logAddedToTrip(@NotNull Facility facility);

    void logAddedToTrip(@NotNull PlaceListItem place);

    void logAddedToTrip(@NotNull LocationTypeLabel category);

    void logContextualConsentClicked(@NotNull PrivacyConsentType type, boolean accepted);

    void logPrivacySettingsConsentClicked(@NotNull PrivacyConsentType type, boolean accepted);

    void logNetworkStatusChange(@NotNull Context context, @NotNull NetworkManagerInterface.Status status);

    void logGuideImpression(@NotNull TransientGuide guide, @NotNull ScreenView screenView);

    void logPackageDealImpression(@NotNull PackageDeal packageDeal, @NotNull ScreenView screenView);

    void logPreviewClicked(@NotNull Guide guide);

    void logPurchaseClicked(@NotNull PurchasableItem item);

    void logRestorePurchaseClicked();

    void logRestorePurchaseClicked(@NotNull PurchasableItem item);

    void logEventDiscountClicked(@NotNull PurchasableItem item, @NotNull String code);

    void logWhatsIncludedClicked(@NotNull PurchasableItem item);

    void logGiftAPackageLostVoucherClicked();

    void logCouponClicked(@NotNull PurchasableItem item);

    void logCouponRedeem(@NotNull Context context, @NotNull PurchasableItem item, String code, String result);

    void logUpdateGuideClicked(@NotNull Guide guide);

    void logDownloadFullGuideClicked(@NotNull Guide guide);

    void logDownloadMapClicked(@NotNull Guide guide);

    void logDownloadPhotosClicked(@NotNull Guide guide);

    void logUpgradeClicked(@NotNull Guide guide);

    void logDeleteGuideClicked(@NotNull Guide guide);

    void logFlightBookingClicked(@NotNull Guide guide);

    void logHotelBookingClicked(@NotNull GuideLocation gLocation, @NotNull Guide guide, @NotNull AccommodationEventLabel label);

    void logRestaurantBookingClicked(@NotNull RestaurantEventLabel label);

    void logTourBookingClicked(@NotNull TourEventLabel label, @NotNull Guide guide, @NotNull Tour tour);

    void logTravelDealBookingClicked(@NotNull Guide guide, @NotNull ServerSideChapter chapter);

    void logExternalMapsLinkClicked(@NotNull String packageName);

    void logNearMeNowOpened(@NotNull Context context);

    void logNavigationToFacilityStarted();

    void logNavigationToPinStarted();

    void logNavigationToPoiStarted(@NotNull LocationTypeLabel type);

    void logPOIOpen(@NotNull AbstractFragment fragment, @NotNull Guide guide, @NotNull GuideLocation poi);

    void logPublisherRatingClicked(@NotNull Publisher publisher);

    void logYelpOpened(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide);

    void logReturnedFromYelp(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide);

    void logYelpShown(@NotNull Affiliate affiliate, @NotNull GuideLocation poi, @NotNull Guide guide);

    void logChapterClicked(@NotNull String guideId, int chapterIndex, int action);

    void logPhrasebookSectionViewed(@NotNull String section);

    void logPhrasebookPhraseClicked(@NotNull String section);

    void logPlaceFiltersApplied(@NotNull String filters);

    void logTripStartDateSet(int stage);

    void logPinCreated(boolean isPublic);

    void logPoiPhotoUploadClicked(@NotNull String source);

    void logPoiPhotoUploaded(boolean success);

    void logNotificationsToggle(@NotNull AbstractFragment fragment, boolean enabledRemoteNotifications);

    void logTourRecommendationsToggle(@NotNull AbstractFragment fragment, boolean enabledTourAssistant);

    void logGuideDownloadStatusIndicatorClicked(@NotNull Guide guide);

    void logOutdatedGuideOpened(int status);

    void logHomeBaseSet(@NotNull String source);

    void logHomeBaseBookingDialogButtonClick(@NotNull String option);

    void logWelcomeOfferClicked(@NotNull String offer);

    void logWelcomeRecentGuideClicked();

    void logWelcomeRecentTripClicked();

    void logWelcomePopularGuideClicked();

    void logWelcomeAccountClicked(@NotNull String source);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide guide, boolean isUpgradingGuide, InAppPurchaseInformation inAppPurchaseInformation, String couponCode, PurchaseSource purchaseSource);

    void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide guide, boolean isUpgradingGuide, InAppPurchaseInformation inAppPurchaseInformation, String couponCode, PurchaseSource purchaseSource);

    void logPackageDealPurchase(AbstractFragment fragment, PackageDeal packageDeal, InAppPurchaseInformation inAppPurchaseInformation, int currentBogoLevel, String referrerId, PurchaseSource purchaseSource);

    void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem purchasableItem, boolean isInitialPurchase, String purchaseToken, int guideOrPackageId, MobilePurchaseType mobilePurchaseType, boolean isBogoPromocode, int currentBogoLevel, PurchaseSource purchaseSource);

    void logInAppPurchaseRestore(@NotNull AbstractFragment fragment, @NotNull PurchasableItem item, @NotNull String couponCode);

    void logSignInAttempted(@NotNull IdentityProvider provider, boolean newUser, boolean done, int newsletterState);

    void logSignUpAttempted(IdentityProvider provider, boolean done, int newsletterState);

    void logGameCompleted(TravelQuizDifficulty difficultyLevel);

    void logAbTestVariantAssigned(String abTestName, String assignedVariant);

    void logSignedOut(boolean isRegisteredUser, IdentityProvider provider);

    void initialize(Context applicationContext);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);
}
