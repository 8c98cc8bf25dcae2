/*
 * Holds the coupon server's reply. The handler reads attributes only from the "response" element.
 * Location, product id and code are copied from the request at construction, so they can be read
 * without looking at the request again.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CouponResponse extends XMLResponse {
  private static final String ATTR_BUTTON_TEXT = "button_text";
  private static final String ATTR_BUTTON_URL = "button_url";
  private static final String ATTR_COUPON_ID = "coupon_id";
  private static final String ATTR_NEVER_REDEEM = "never_redeem";
  private static final String ATTR_DISCOUNT_PRODUCT_ID = "discount_product_id";
  private static final String ATTR_CAMPAIGN_PARAMETERS = "campaign_parameters";
  private static final String ATTR_NOTIFICATION_PAGE = "notification_page";

  /**
   * These three come from the request and are unchanged by parsing.
   */
  private final int mLocationId;
  private final String mProductId;
  private String mCode;
  private String mButtonText;
  private String mButtonUrl;
  private int mCouponId;
  private boolean mNeverRedeem;
  private String mDiscountProductId;
  private String mCampaignParameters;
  private String mPageUrl;

  protected CouponResponse(final int locationId,
      final String productId,
      final String code,
      final CouponRequest request,
      final HttpResponse httpResponse,
      final Exception ex) {
    super(request, httpResponse, ex);
    mLocationId = locationId;
    mProductId = productId;
    mCode = code;
  }

  @Override
  protected SAXContentHandler newContentHandler() {
    return new SAXContentHandler() {
      @Override
      protected void doStartElement(final String namespaceURI,
          final String localName,
          final String qName,
          final Attributes atts) throws SAXException {
        // Do nothing for now if we don't recognize the top-level element
        if (localName.equals("response")) {
          mButtonText = atts.getValue(ATTR_BUTTON_TEXT);
          mButtonUrl = atts.getValue(ATTR_BUTTON_URL);
          // A missing coupon_id falls back to 0 through parseInt's default argument.
          mCouponId = parseInt(atts.getValue(ATTR_COUPON_ID), 0);

          // Only the exact string "1" counts as true; a missing attribute or any other value gives
          // false.
          mNeverRedeem = "1".equals(atts.getValue(ATTR_NEVER_REDEEM));
          mDiscountProductId = atts.getValue(ATTR_DISCOUNT_PRODUCT_ID);
          mCampaignParameters = atts.getValue(ATTR_CAMPAIGN_PARAMETERS);

          // The notification_page attribute is exposed through getPageUrl.
          mPageUrl = atts.getValue(ATTR_NOTIFICATION_PAGE);
        }
      }
    };
  }

  public String getButtonText() {
    return mButtonText;
  }

  public String getButtonUrl() {
    return mButtonUrl;
  }

  public int getCouponId() {
    return mCouponId;
  }

  /**
   * Lets callers replace the parsed coupon id after parsing.
   */
  public void setCouponId(final int couponId) {
    mCouponId = couponId;
  }

  public boolean isNeverRedeem() {
    return mNeverRedeem;
  }

  public String getDiscountProductId() {
    return mDiscountProductId;
  }

  public String getCampaignParameters() {
    return mCampaignParameters;
  }

  public String getCode() {
    return mCode;
  }

  public int getLocationId() {
    return mLocationId;
  }

  public String getProductId() {
    return mProductId;
  }

  public String getPageUrl() {
    return mPageUrl;
  }
}
