/*
 * Holds the store data for one in-app product. The constructor sets its identity, title,
 * description and formatted price. Setters add the currency and unformatted price, plus the
 * purchase date, order id and token, which GoogleProviderV3 fills only when the product is owned.
 * Remaining setters let later code fill in or adjust fields.
 */
package com.garsavex.billing;

import com.garsavex.AppState;
import com.garsavex.helpers.TwLog;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class InAppPurchaseInformation {

    private static final String TO_STRING_FORMAT = "%s:%s";
    private String mInAppProductId;
    private String mPrice;
    private String mDescription;
    private String mTitle;
    private String mCurrencyCode;
    private boolean mIsNewlyPurchased;
    private String mOrderId;
    private Date mPurchaseDate;
    private double mUnformattedPrice;
    private String mPurchaseToken;
    
    /**
     * Orders items by purchase date. Every compared item needs a non-null date, which only owned
     * products receive, or compareTo throws a NullPointerException.
     */
    public static final Comparator<InAppPurchaseInformation> IN_APP_PURCHASE_INFORMATION_DATE_COMPARATOR_ASCENDING = new Comparator<InAppPurchaseInformation>() {
        @Override
        public int compare(InAppPurchaseInformation lhs, InAppPurchaseInformation rhs) {
            return lhs.getPurchaseDate().compareTo(rhs.getPurchaseDate());
        }
    };

    /**
     * Placeholder with every constructor field null and the remaining fields at their defaults.
     */
    public static InAppPurchaseInformation getNoPurchaseInstance() {
        return new InAppPurchaseInformation(null, null, null, null);
    }
    
    public InAppPurchaseInformation(String inAppProductId, String title, String description, String price) {
        mInAppProductId = inAppProductId;
        mTitle = title;
        mDescription = description;
        mPrice = price;        
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getInAppProductId() {
        return mInAppProductId;
    }

    public void setInAppProductId(String inAppProductId) {
        this.mInAppProductId = inAppProductId;
    }

    public double getUnformattedPrice() {
        return mUnformattedPrice;
    }

    public void setUnformattedprice(double unformattedPrice) {
        this.mUnformattedPrice = unformattedPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.mCurrencyCode = currencyCode;
    }
    

    public boolean isNewlyPurchased() {
        return mIsNewlyPurchased;
    }

    public void setIsNewlyPurchased(boolean newly) {
        this.mIsNewlyPurchased = newly;
    }

    public String getOrderId() {
        
        // Warns on a null or empty order id but still returns it unchanged.
        if(mOrderId == null || mOrderId.isEmpty()) {
            TwLog.w(getClass(), "USING EMPTY TRANSACTION ID FOR PURCHASE" + ": " + mInAppProductId);
        }
        
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        this.mOrderId = orderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.mPurchaseToken = purchaseToken;
    }
    
    public void setPurchaseDate(Date date) {
        mPurchaseDate = date;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }
    

    @Override
    public String toString() {
        // Renders the title and product id separated by a colon, with a null field printed as
        // null.
        return String.format(Locale.US, TO_STRING_FORMAT, mTitle, mInAppProductId);
    }


    public BillingFactory.BillingMethod getBillingMethod() {
        // Not stored per item: it reads the factory's cached choice through the application
        // context, so every instance returns the same method.
        return BillingFactory.getBillingMethod(AppState.getInstance().getApplicationContext());
    }

}
