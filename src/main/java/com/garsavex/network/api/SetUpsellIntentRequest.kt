/*
 * Builds the device-info request that records where and why an upsell was shown. The constructor
 * adds every query parameter from the guide location, the intent type and an optional identity
 * provider, and buildResponse wraps the result in SetUpsellIntentResponse. The nested
 * UpsellIntentType converts between its values, their integer ids and coupon ids read from integer
 * resources.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.Garsavex
import com.garsavex.R
import com.garsavex.account.IdentityProvider
import com.garsavex.models.Language
import org.apache.http.HttpResponse

/**
 * Sets an upsell intent for this device
 *
 * @param upsellGuideId guide id ( represents upsell location in case of guides ) of the user intended guide
 * @param identityProvider identity provider to which the intent is set
 */
class SetUpsellIntentRequest(context: Context, language: Language, upsellGuideId: Int, identityProvider: IdentityProvider?, upsellIntentType: UpsellIntentType) : AbstractDeviceInfoRequest<SetUpsellIntentResponse>(context, language, null) {

    /**
     * All parameters are added once, at construction. The superclass receives null as its third
     * argument.
     */
    init {
        addQueryParams("mobile_notification_platform_id", Garsavex.MOBILE_NOTIFICATION_PLATFORM_ID)
        addQueryParams("market_id", context.resources.getInteger(R.integer.market_id))
        addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free")
        addQueryParams("upsell_intent_location_id", upsellGuideId)
        addQueryParams("upsell_intent_type", upsellIntentType.typeId)
        // Without an identity provider the upsell_intent_provider parameter is left out entirely
        // rather than sent empty.
        if (identityProvider != null) {
            addQueryParams("upsell_intent_provider", identityProvider.uniqueProviderName)
        }
    }

    override fun getMethodNameResourceId(): Int = R.string.network_api_set_upsell_intent

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): SetUpsellIntentResponse {
        return SetUpsellIntentResponse(this, httpResponse, exception)
    }

    /**
     * typeId is the value sent as upsell_intent_type. The ids 0 to 5 are distinct, so any id
     * matches at most one value.
     */
    enum class UpsellIntentType constructor(val typeId: Int) {
        NONE(0),
        GUIDE_UPSELL(1),
        SIGN_IN(2),
        UNLIMITED_UPSELL(3),
        DECOY_PACKAGE_UPSELL(4),
        PHRASEBOOK_PACKAGE_UPSELL(5);

        companion object {
            @JvmStatic
            fun valueOf(typeId: Int): UpsellIntentType {
                // This is a linear scan over all values. An unknown id such as 9 returns NONE
                // instead of throwing, unlike the built-in name-based valueOf.
                for (value in UpsellIntentType.values()) {
                    if (value.typeId == typeId) {
                        return value
                    }
                }
                return UpsellIntentType.NONE
            }

            @JvmStatic
            fun getTypeForCouponId(couponId: Int, context: Context): UpsellIntentType {
                // The coupon resources are checked in the order unlimited, decoy, phrasebook, so
                // if two resources held the same id the earlier check would win. A coupon that
                // matches none of them gives NONE.
                if (couponId == context.resources.getInteger(R.integer.unlimited_package_coupon_id)) {
                    return UpsellIntentType.UNLIMITED_UPSELL
                }

                if (couponId ==context.resources.getInteger(R.integer.decoy_package_coupon_id)) {
                    return UpsellIntentType.DECOY_PACKAGE_UPSELL
                }

                if (couponId == context.resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
                    return UpsellIntentType.PHRASEBOOK_PACKAGE_UPSELL
                }

                return UpsellIntentType.NONE
            }

            @JvmStatic
            fun getCouponIdForType(type: UpsellIntentType, context: Context): Int {
                // This reverses getTypeForCouponId for the three coupon-backed types. NONE,
                // GUIDE_UPSELL and SIGN_IN all yield -1, which callers must read as "no coupon".
                return when (type) {
                    UpsellIntentType.UNLIMITED_UPSELL -> context.resources.getInteger(R.integer.unlimited_package_coupon_id)
                    UpsellIntentType.DECOY_PACKAGE_UPSELL -> context.resources.getInteger(R.integer.decoy_package_coupon_id)
                    UpsellIntentType.PHRASEBOOK_PACKAGE_UPSELL -> context.resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)
                    else -> -1
                }
            }
        }
    }

    companion object {

        private const val serialVersionUID: Long = 2015442189180514164L
    }
}
