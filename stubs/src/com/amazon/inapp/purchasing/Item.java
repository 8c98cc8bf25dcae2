// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served):
// the store data of one SKU.
package com.amazon.inapp.purchasing;

public class Item {
    private final String mSku;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public Item(String sku, String price, String title, String description) {
        mSku = sku;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
