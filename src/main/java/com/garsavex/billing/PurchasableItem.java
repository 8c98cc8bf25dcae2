package com.garsavex.billing;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Something the user can buy in a store: a guide or a package.
 */
public interface PurchasableItem extends Serializable {

    /**
     * The suffix an A/B test variant adds to a store product id ("_ab" and the variant, at the
     * end); stripping it gives the base product id.
     */
    Pattern AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN = Pattern.compile("_ab_?[a-z0-9]+$", Pattern.CASE_INSENSITIVE);

    /**
     * The store's product id (SKU).
     */
    String getInAppProductId();

    /**
     * The developer payload sent with a purchase; the finished purchase must carry it back.
     */
    String getPayload();

    String getMarketProductCode();

    String getFormattedPrice();

    String getTitle();

    String getDiscountText();

    int getContentPartnerProductId();

    String getBaseInAppId();

    String getCommonName();
}
