package com.garsavex.models;

import java.io.Serializable;

/**
 * The coupon the server created for sharing a purchase, with the texts for the share dialog.
 */
public class CreateCouponModel implements Serializable {

    private static final long serialVersionUID = 6640520380744466733L;

    private String mAppLink;
    private String mCoupon;
    private String mInfoText;
    private String mDialogTitleText;
    private String mFacebookText;
    private String mFacebookTitle;
    private String mFacebookCaption;
    private String mFacebookDescription;

    public String getAppLink() {
        return mAppLink;
    }

    public void setAppLink(String appLink) {
        mAppLink = appLink;
    }

    public String getCoupon() {
        return mCoupon;
    }

    public void setCoupon(String coupon) {
        mCoupon = coupon;
    }

    public String getInfoText() {
        return mInfoText;
    }

    public void setInfoText(String infoText) {
        mInfoText = infoText;
    }

    public String getDialogTitleText() {
        return mDialogTitleText;
    }

    public void setDialogTitleText(String dialogTitleText) {
        mDialogTitleText = dialogTitleText;
    }

    public String getFacebookText() {
        return mFacebookText;
    }

    public void setFacebookText(String facebookText) {
        mFacebookText = facebookText;
    }

    public String getFacebookTitle() {
        return mFacebookTitle;
    }

    public void setFacebookTitle(String facebookTitle) {
        mFacebookTitle = facebookTitle;
    }

    public String getFacebookCaption() {
        return mFacebookCaption;
    }

    public void setFacebookCaption(String facebookCaption) {
        mFacebookCaption = facebookCaption;
    }

    public String getFacebookDescription() {
        return mFacebookDescription;
    }

    public void setFacebookDescription(String facebookDescription) {
        mFacebookDescription = facebookDescription;
    }
}
