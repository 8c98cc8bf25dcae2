/*
 * Records a mobile sale as a POST form. Fields come either from the chainable setters, with a
 * fresh random request id, or from a PendingMobileSale, keeping that sale's request id.
 * buildMethod posts to the URL from build() and sends each field that is set, treating 0 or null
 * as unset. It signs a subset of the fields with an hmac: the Base64 form of a SHA-256 digest over
 * the ApiManager.getAss() value, those fields and the UA hash.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.guide.PendingMobileSale;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class AddMobileSaleRequest extends APIRequest<AddMobileSaleResponse> implements Serializable {

    private static final long serialVersionUID = 2015442189180514164L;
    /**
     * Sent as request_id; it is final, so every send of this object carries the same id.
     */
    private final UUID mRequestId;
    private int mLocationId;
    private int mCouponId;
    private float mPricePoint;
    /**
     * Boolean rather than boolean so that null can mean unset; mIsUpgrade works the same way.
     */
    private Boolean mIsBillable;

    private Boolean mIsUpgrade;
    private int mDiscountCouponId;
    private String mOrderId;
    private String mPurchaseToken;
    private String mInAppPurchaseId;
    private int mContentPartnerProductId;
    private String mIsoCurrency;
    private MobilePurchaseType mMobilePurchaseType;
    private Location mLocation;
    private long mUserId;
    private long mVoucherId;

    public AddMobileSaleRequest(Context context, Language language) {
        super(context, language);
        mRequestId = UUID.randomUUID();
    }

    /**
     * Copies every field from the pending sale, request id included, so the request carries the id
     * stored with that sale instead of a new one.
     */
    public AddMobileSaleRequest(Context context, Language language, PendingMobileSale pendingMobileSale) {
        super(context, language);
        mRequestId = pendingMobileSale.getRequestId();
        mPricePoint = pendingMobileSale.getPricePoint();

        mIsBillable = pendingMobileSale.getIsBillable();
        mIsUpgrade = pendingMobileSale.getIsUpgrade();
        mDiscountCouponId = pendingMobileSale.getDiscountCouponId();
        mOrderId = pendingMobileSale.getOrderId();
        mPurchaseToken = pendingMobileSale.getPurchaseToken();
        mInAppPurchaseId = pendingMobileSale.getInAppPurchaseId();
        mContentPartnerProductId = pendingMobileSale.getContentPartnerProductId();
        mIsoCurrency = pendingMobileSale.getIsoCurrency();
        mCouponId = pendingMobileSale.getCouponId();
        mLocationId = pendingMobileSale.getLocationId();
        mMobilePurchaseType = pendingMobileSale.getMobilePurchaseType();
        mLocation = pendingMobileSale.getLocation();
        mUserId = pendingMobileSale.getUserId();
        mVoucherId = pendingMobileSale.getVoucherId();
    }

    /**
     * hmacSrc gets its parts in a fixed order: location id, user id, purchase type id and coupon
     * id, each only when set, then the UA hash. Reordering them or adding a field changes the
     * digest; e.g. location 7, no user, type id 2 and coupon 15 give the getAss() value followed
     * by "7215" and the UA hash.
     */
    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        HttpPostFormRequestBuilder requestBuilder = new HttpPostFormRequestBuilder(build());

        // Read once here for the hmac; APIRequest.init already sent it as the ua_hash query
        // parameter.
        String uaHash = DeviceInfo.getInstance().getUaHash();
        requestBuilder.addParameter("device_model", Build.MODEL);

        StringBuilder hmacSrc = new StringBuilder(ApiManager.getInstance().getAss());
        if (mLocationId != 0) {
            requestBuilder.addParameter("location_id", mLocationId);
            hmacSrc.append(mLocationId);
        }

        if (mUserId != 0) {
            requestBuilder.addParameter("linked_user_id", mUserId);
            hmacSrc.append(mUserId);
        } else {
            // With no user, linked_user_id is still sent, as an empty string, and adds nothing to
            // the hmac.
            requestBuilder.addParameter("linked_user_id", "");
        }

        if (mMobilePurchaseType != null) {
            requestBuilder.addParameter("mobile_purchase_type_id", mMobilePurchaseType.getId());
            hmacSrc.append(mMobilePurchaseType.getId());
        }
        if (mCouponId != 0) {
            requestBuilder.addParameter("coupon_id", mCouponId);
            hmacSrc.append(mCouponId);
        }
        // The UA hash is always appended last, whatever else is set; latitude, longitude and every
        // parameter below are not part of the hmac.
        hmacSrc.append(uaHash);
        if (mLocation != null) {
            requestBuilder.addParameter("latitude", mLocation.getLatitude());
            requestBuilder.addParameter("longitude", mLocation.getLongitude());
        }
        // A zero id is treated as unset and omitted, like the other int and long ids here.
        if (mDiscountCouponId != 0) {
            requestBuilder.addParameter("discount_coupon_id", mDiscountCouponId);
        }
        if (mIsoCurrency != null) {
            requestBuilder.addParameter("currency_id", mIsoCurrency);
        }
        // A price point of 0 is treated as unset and omitted.
        if (mPricePoint != 0) {
            requestBuilder.addParameter("price_point", mPricePoint);
        }
        // Null means unset and omits the parameter; true and false go out as 1 and 0.
        if (mIsBillable != null) {
            requestBuilder.addParameter("is_billable", mIsBillable ? 1 : 0);
        }
        if (mIsUpgrade != null) {
            requestBuilder.addParameter("is_upgrade", mIsUpgrade ? 1 : 0);
        }
        // Empty strings are treated like null and not sent.
        if (mOrderId != null && !mOrderId.isEmpty()) {
            requestBuilder.addParameter("transaction_id", mOrderId);
        }
        if (mPurchaseToken != null && !mPurchaseToken.isEmpty()) {
            requestBuilder.addParameter("purchase_token", mPurchaseToken);
        }
        if (mInAppPurchaseId != null && !mInAppPurchaseId.isEmpty()) {
            requestBuilder.addParameter("product_id", mInAppPurchaseId);
        }
        if (mContentPartnerProductId != 0) {
            requestBuilder.addParameter("content_partner_product_id", mContentPartnerProductId);
        }
        if (mVoucherId != 0) {
            requestBuilder.addParameter("voucher_id", mVoucherId);
        }
        // Always sent, whichever constructor filled the fields.
        requestBuilder.addParameter("request_id", mRequestId);

        try {
            // NoSuchAlgorithmException becomes an unchecked IllegalStateException, so buildMethod
            // only declares MalformedURLException.
            requestBuilder.addParameter("hmac", StringUtils.sha256_base64(hmacSrc.toString()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Could not generate hmac!", e);
        }

        return requestBuilder.build();
    }

    /**
     * The setters return this so calls can be chained; their values are read only when buildMethod
     * runs.
     */
    public AddMobileSaleRequest setMobilePurchaseType(MobilePurchaseType mobilePurchaseType) {
        mMobilePurchaseType = mobilePurchaseType;
        return this;
    }

    public AddMobileSaleRequest setLocationId(int locationId) {
        mLocationId = locationId;
        return this;
    }

    public AddMobileSaleRequest setCouponId(int couponId) {
        mCouponId = couponId;
        return this;
    }

    public AddMobileSaleRequest setCurrency(String currencyId) {
        mIsoCurrency = currencyId;
        return this;
    }

    public AddMobileSaleRequest setPricePoint(float pricePoint) {
        mPricePoint = pricePoint;
        return this;
    }

    public AddMobileSaleRequest setIsBillable(boolean isBillable) {
        mIsBillable = isBillable;
        return this;
    }

    public AddMobileSaleRequest setIsUpgrade(boolean isUpgrade) {
        mIsUpgrade = isUpgrade;
        return this;
    }

    public AddMobileSaleRequest setDiscountCouponId(int discountCouponId) {
        mDiscountCouponId = discountCouponId;
        return this;
    }

    public AddMobileSaleRequest setOrderId(String orderId) {
        mOrderId = orderId;
        return this;
    }

    public AddMobileSaleRequest setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        return this;
    }

    public AddMobileSaleRequest setInAppPurchaseId(String inAppPurchaseId) {
        mInAppPurchaseId = inAppPurchaseId;
        return this;
    }

    public AddMobileSaleRequest setContentPartnerProductId(int contentPartnerProductId) {
        mContentPartnerProductId = contentPartnerProductId;
        return this;
    }

    public AddMobileSaleRequest setLocation(Location location) {
        mLocation = location;
        return this;
    }

    public AddMobileSaleRequest setUserId(long userId) {
        mUserId = userId;
        return this;
    }

    public AddMobileSaleRequest setVoucherId(long voucherId) {
        mVoucherId = voucherId;
        return this;
    }

    public float getPricePoint() {
        return mPricePoint;
    }

    public Boolean getIsBillable() {
        return mIsBillable;
    }

    public Boolean getIsUpgrade() {
        return mIsUpgrade;
    }

    public int getDiscountCouponId() {
        return mDiscountCouponId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getInAppPurchaseId() {
        return mInAppPurchaseId;
    }

    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    public String getIsoCurrency() {
        return mIsoCurrency;
    }

    public int getCouponId() {
        return mCouponId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public MobilePurchaseType getMobilePurchaseType() {
        return mMobilePurchaseType;
    }

    public Location getLocation() {
        return mLocation;
    }

    public long getUserId() {
        return mUserId;
    }

    public long getVoucherId() {
        return mVoucherId;
    }

    /**
     * The response parses mobile_sale_id, linked_user_id and linked_user_email from the reply.
     */
    @Override
    public AddMobileSaleResponse buildResponse(HttpResponse result, Exception e) {
        return new AddMobileSaleResponse(this, result, e);
    }

    public UUID getRequestId() {
        return mRequestId;
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tripcloud_add_mobile_sale;
    }
}
