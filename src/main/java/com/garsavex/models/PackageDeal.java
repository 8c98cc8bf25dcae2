/*
 * Holds a package deal as a plain in-memory bean that can be serialised, sold through
 * PurchasableItem and copied with the static clone helper. The displayed price is either a string
 * set from outside or, when none is set, one formatted from the numeric price and currency. The
 * package type defaults to STANDARD, and the purchase type reported to callers is derived from
 * that type.
 */
package com.garsavex.models;

import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.PriceDecorationHelper;

import java.io.Serializable;
import java.math.RoundingMode;

public class PackageDeal implements Serializable, PurchasableItem, Cloneable {

    private static final long serialVersionUID = -7350419363226372970L;

    /**
     * Because the class implements Cloneable, Object.clone makes a shallow copy, so the copy and
     * the source share objects such as the description and language. The catch only logs the error
     * and returns null.
     */
    public static PackageDeal clone(PackageDeal deal) {
        try {
            return (PackageDeal) deal.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    private int mCouponId;

    public int getCouponId() {
        return mCouponId;
    }

    public void setCouponId(int couponId) {
        mCouponId = couponId;
    }

    private int mUsesPerClient;

    public int getUsesPerClient() {
        return mUsesPerClient;
    }

    public void setUsesPerClient(int usesPerClient) {
        mUsesPerClient = usesPerClient;
    }

    private String mProductTitle;

    public String getProductTitle() {
        return mProductTitle;
    }

    public void setProductTitle(String productTitle) {
        mProductTitle = productTitle;
    }

    private String mProductSubtitle;

    public String getProductSubtitle() {
        return mProductSubtitle;
    }

    public void setProductSubtitle(String productSubtitle) {
        mProductSubtitle = productSubtitle;
    }

    private String mDiscountText;

    @Override
    public String getDiscountText() {
        return mDiscountText;
    }

    public void setDiscountText(String promotionTag) {
        this.mDiscountText = promotionTag;
    }

    private String mProductButtonTitle;

    public void setProductButtonTitle(String productButtonTitle) {
        mProductButtonTitle = productButtonTitle;
    }

    /**
     * A deal counts as promoted when it has a non-empty button title; a null or "" title means not
     * promoted.
     */
    public boolean isPromotedPackageDeal() {
        return (mProductButtonTitle != null) && !mProductButtonTitle.isEmpty();
    }

    private String mInAppId;

    @Override
    public String getInAppProductId() {
        return mInAppId;
    }

    public void setInAppId(String inAppId) {
        mInAppId = inAppId;
    }

    @Override
    public String getPayload() {
        // The product title serves as the purchase payload.
        return this.mProductTitle;
    }

    private String mMarketProductCode;
    @Override
    public String getMarketProductCode() {
        return mMarketProductCode;
    }

    public void setMarketProductCode(String mMarketProductCode) {
        this.mMarketProductCode = mMarketProductCode;
    }

    @Override
    public String getFormattedPrice() {
        // A string set through setFormattedPrice takes priority. Without one, a currency such as
        // "EUR" and a price of 9.99 are formatted by PriceDecorationHelper with FLOOR rounding. If
        // the price is 0 or the currency is null, the stored string is returned unchanged.
        return (mFormattedPrice == null) && (mCurrency != null) && (mPrice != 0)
            ? PriceDecorationHelper.formatPrice(mPrice, mCurrency, RoundingMode.FLOOR, true)

            : mFormattedPrice;

            // mFormattedPrice can be null here, depending on path
    }

    private String mFormattedPrice;

    public void setFormattedPrice(String formattedPrice) {
        this.mFormattedPrice = formattedPrice;
    }

    @Override
    public String getTitle() {
        return getProductTitle();
    }

    private String mProductDescription;

    public String getProductDescription() {
        return mProductDescription;
    }

    public void setProductDescription(String productDescription) {
        this.mProductDescription = productDescription;
    }

    private Language mLanguage;

    public void setLanguage(Language language) {
        this.mLanguage = language;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    private int mContentPartnerProductId;

    @Override
    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    @Override
    public String getBaseInAppId() {
        // Removes every match of the pattern from mInAppId directly, with no lookup.
        return AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN.matcher(mInAppId).replaceAll("");
    }

    public void setContentPartnerProductId(int productId) {
        mContentPartnerProductId = productId;
    }

    private String mCommonName;

    @Override
    public String getCommonName() {
        return mCommonName;
    }

    public void setCommonName(String commonName) {
        this.mCommonName = commonName;
    }

    private double mPrice;

    public void setPrice(double price) {
        this.mPrice = price;
    }

    public double getPrice() {
        return mPrice;
    }

    private String mCurrency;

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currencyCode) {
        this.mCurrency = currencyCode;
    }

    private long mCoverMediaId;

    public long getCoverMediaId() {
        return mCoverMediaId;
    }

    public void setCoverMediaId(long remoteId) {
        this.mCoverMediaId = remoteId;
    }

    private String mCoverMediaAuthor;

    public void setCoverMediaAuthor(String author) {
        this.mCoverMediaAuthor = author;
    }

    public String getCoverMediaAuthor() {
        return mCoverMediaAuthor;
    }

    private MobilePurchaseType mPurchaseType;
    private PackageType mType;

    public PackageType getType() {
        // A type never set is reported as STANDARD.
        return (mType != null)
                ? mType
                : PackageType.STANDARD;
    }

    public void setType(PackageType type) {
        this.mType = type;
    }

    public void setPurchaseType(MobilePurchaseType type) {
        this.mPurchaseType = type;
    }

    public MobilePurchaseType getPurchaseType() {
        // Derived from getType(): GIFT_PACKAGE maps to MobilePurchaseType.GIFT_PACKAGE, and every
        // other type, including the STANDARD default, maps to PACKAGE.
        return getType() == PackageType.GIFT_PACKAGE
                ? MobilePurchaseType.GIFT_PACKAGE
                : MobilePurchaseType.PACKAGE;
    }

    private ProductDescription description;

    public void setDescription(ProductDescription description) {
        this.description = description;
    }

    public ProductDescription getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        // Returns only the common name, which is null until setCommonName is called.
        return mCommonName;
    }
}
