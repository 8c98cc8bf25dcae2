package com.garsavex.notification;

import com.garsavex.AppState;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ServerConfig;

import java.util.Map;

/**
 * The event based discount of the server config: a guide or package, named by its in-app product
 * id, offered with a promo text between a start and an end time. The times are kept per discount
 * name in the preferences once the discount was scheduled.
 */
public class EventBasedDiscountHandler {

    /**
     * The discounted guide or package, or null when there is no discount, it is finished or the
     * item is not listed by the server.
     */
    public PurchasableItem getDiscountedPurchasableItem(ServerConfig serverConfig, UserSharedPreferences preferences) {
        final Map<String, String> strings = serverConfig.getCrmNotificationStrings();
        final String name = strings.get(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_NAME);
        final String productId = strings.get(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_PRODUCT_ID);
        if (name == null || productId == null || preferences.isEventBasedDiscountFinished(name)) {
            return null;
        }
        final Language language = LanguageManager.getInstance().getAppLanguage();
        final GuideManager guideManager = GuideManager.getInstance();
        for (PackageDeal deal : guideManager.getCachedServerListedPackages(language)) {
            if (productId.equals(deal.getInAppProductId())) {
                return deal;
            }
        }
        for (TransientGuide guide : guideManager.getCachedServerListedGuides(language)) {
            if (productId.equals(guide.getInAppProductId())) {
                return guide;
            }
        }
        return null;
    }

    public String getDiscountPromoText(ServerConfig serverConfig) {
        return serverConfig.getCrmNotificationStrings().get(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_PROMO_TEXT);
    }

    /**
     * Start of the discount of the product in ms, or Long.MAX_VALUE when the product has none.
     */
    public long getDiscountStartTime(String inAppProductId) {
        final String name = getDiscountName(inAppProductId);
        return name != null ? UserSharedPreferences.get().getEventBasedDiscountStartTime(name) : Long.MAX_VALUE;
    }

    /**
     * End of the discount of the product in ms, or 0 when the product has none.
     */
    public long getDiscountEndTime(String inAppProductId) {
        final String name = getDiscountName(inAppProductId);
        return name != null ? UserSharedPreferences.get().getEventBasedDiscountEndTime(name) : 0L;
    }

    private static String getDiscountName(String inAppProductId) {
        final AppState appState = AppState.getInstance();
        if (appState == null || inAppProductId == null) {
            return null;
        }
        final Map<String, String> strings = appState.getServerConfig().getCrmNotificationStrings();
        return inAppProductId.equals(strings.get(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_PRODUCT_ID))
                ? strings.get(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_NAME) : null;
    }
}
