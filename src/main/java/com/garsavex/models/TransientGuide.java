/*
 * Extends Guide with in-memory data used to list, filter and buy a guide: texts for one language,
 * formatted price, discount text, store product code, location counts, keywords and a major update
 * date. The filterable interface is served by the lowercased name and the keywords. The
 * purchasable interface is served by the price, product code and partner id accessors. Instances
 * are built either through the setters or from a GuideDataModel, which fills only the basic guide
 * fields.
 */
package com.garsavex.models;

import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.helpers.FilterHelper;

import java.io.Serializable;
import java.util.Date;

public class TransientGuide extends Guide implements Serializable, FilterHelper.Filterable, PurchasableItem {
    private static final long serialVersionUID = 7214680751599867420L;
    
    private Texts mTexts = null;
    
    private String mPrice = null;

    private String mDiscountText = null;
    
    private String mMarketProductCode = null;    
    private String mBookshelfImageUrl = null;
    private String mKeywords = null;
    private int mNumberOfLocations = 0;
    private int mCommunicatedNumberOfLocations = 0;
    private String mCommonName;
    private int mContentPartnerProductId;
    private Date mMajorUpdate;
    
    public void setTexts(Texts texts) {
        mTexts = texts;
    }

    
    /**
     * Delegates to the inherited clone method; if that throws CloneNotSupportedException, the
     * stack trace is printed and null is returned, so callers must check the result.
     */
    public static TransientGuide clone(TransientGuide transientGuide) {
        TransientGuide copy = null;
        
        try {
            copy = (TransientGuide) transientGuide.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        
        return copy;
    }

    @Override
    public Texts getTexts(Language language) {
        // Returns null both when no texts were set and when the stored texts belong to another
        // language, so a caller cannot tell these two cases apart here.
        if(null != mTexts && mTexts.getLanguage() == language) {
            return mTexts;
        } else {
            return null;
        }
    }
    
    @Override
    public String getFormattedPrice() { return mPrice; }

    public void setFormattedPrice(String price) {
        mPrice = price;
    }

    @Override
    public String getMarketProductCode() { return mMarketProductCode; }
    @Override
    public void setMarketProductCode(String marketProductCode) { mMarketProductCode = marketProductCode; }

    public int getNumberOfLocations() { return mNumberOfLocations; }
    public void setNumberOfLocations(int numberOfLocations) { mNumberOfLocations = numberOfLocations; }

    public int getCommunicatedNumberOfLocations() { return mCommunicatedNumberOfLocations; }
    public void setCommunicatedNumberOfLocations(int numberOfLocations) { mCommunicatedNumberOfLocations = numberOfLocations; }

    public String getBookShelfImageURL() { return mBookshelfImageUrl; }
    public void setBookShelfImageURL(String bookshelfImageUrl) { mBookshelfImageUrl = bookshelfImageUrl; }
    
    public String getKeywords() { return mKeywords; }
    public void setKeywords(String keywords) { mKeywords = keywords; }

    @Override
    public String toString() {
        return getName();
    }

    /* *******************************
     * *** Filterable Interface ******
     * ******************************* */

    @Override
    public String getFilterString() {
        // Requires a non-null name, since the lowercasing is applied directly to the result of
        // getName().
        return getName().toLowerCase();
    }

    @Override
    public String getSecondaryFilterString() {
        return getKeywords();
    }

    public void setDiscountText(String mDiscountText) {
        this.mDiscountText = mDiscountText;
    }

    @Override
    public String getDiscountText() {
        return mDiscountText;
    }


    @Override
    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }


    public void setContentPartnerProductId(int mContentPartnerProductId) {
        this.mContentPartnerProductId = mContentPartnerProductId;
    }


    @Override
    public Publisher getMainPublisher() {
        // The publisher is derived from the main publisher id on every call rather than stored.
        return Publisher.fromPublisherId(this.getMainPublisherId());
    }


    public Date getMajorUpdate() {
        return mMajorUpdate;
    }


    public void setMajorUpdate(Date mMajorUpdate) {
        this.mMajorUpdate = mMajorUpdate;
    }

    public boolean hasMajorUpdate() {
        return null != mMajorUpdate;
    }
    
    public void setCommonName(String commonName) {
        this.mCommonName = commonName;
    }


    @Override
    public String getCommonName() {
        return mCommonName;
    }
    
    /**
     * Copies only guide id, language, product type, name and a category sub id taken from the
     * location type label. Every other field keeps its default of null or 0, so the result has no
     * texts, price or counts until they are set.
     */
    public static TransientGuide fromGuideDataModel(GuideDataModel gdm) {
        TransientGuide g = new TransientGuide();

        g.setGuideId(gdm.getGuideId());
        g.setCategorySubId(gdm.getLocationTypeLabel().id);
        g.setLanguage(gdm.getLanguage());
        g.setProductType(gdm.getProductType());
        g.setName(gdm.getName());

        return g;
    }

}
