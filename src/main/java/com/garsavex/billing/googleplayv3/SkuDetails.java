package com.garsavex.billing.googleplayv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing (title, description, formatted price, currency, price).
 */
public class SkuDetails {

    private final String mItemType;
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;
    private final String mCurrencyCode;
    private final double mUnformattedPrice;
    private final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        final JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
        mType = json.optString("type");
        mPrice = json.optString("price");
        mTitle = json.optString("title");
        mDescription = json.optString("description");
        mCurrencyCode = json.optString("price_currency_code");
        mUnformattedPrice = json.optLong("price_amount_micros") / 1000000.0;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * The price as a number in the currency (price_amount_micros / 1 000 000).
     */
    public double getUnformattedPrice() {
        return mUnformattedPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
