/*
 * Turns the guide-list XML into TransientGuide objects, one for each list element, each tagged
 * with the request's language. The handler fills every field from attributes on the start tag and
 * builds a Texts record holding the guide's names; nothing is read from element content or end
 * tags. Guides build up in mGuides in document order and are read through getGuides once parsing
 * is done.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.database.GuideProductType;
import com.garsavex.models.Language;
import com.garsavex.models.Texts;
import com.garsavex.models.TransientGuide;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetListedGuidesResponse extends XMLResponse {

    /**
     * The element name list also marks a package in GetListedPackagesResponse; here it marks one
     * guide.
     */
    public static final String ELEMENT_LOCATION = "list";
    public static final String LOCATION_ATTR_NAME = "name";
    public static final String LOCATION_ATTR_VOTES = "votes";
    public static final String LOCATION_ATTR_ADDED_TO_TRIP_COUNT = "added_to_trip_count";
    public static final String LOCATION_ATTR_LONGITUDE = "longitude";
    public static final String LOCATION_ATTR_LATITUDE = "latitude";
    public static final String LOCATION_ATTR_TYPEGROUP_ID = "typegroup_id";
    public static final String LOCATION_ATTR_TYPE_ID = "type_id";
    public static final String LOCATION_ATTR_ID = "id";
    public static final String LOCATION_ATTR_IAPP_ID = "iapp_id";
    public static final String LOCATION_ATTR_IAPP_ID_MINIAPP = "inapp_id_miniapp";
    public static final String LOCATION_ATTR_PRODUCT_TYPE_ID = "product_type_id";
    public static final String LOCATION_ATTR_TRIP_ID = "trip_id";
    public static final String LOCATION_ATTR_MARKET_PRODUCT_CODE = "market_product_code";
    public static final String LOCATION_ATTR_MARKET_PRICE = "price";
    public static final String LOCATION_ATTR_LOCATIONS_NUMBER = "guide_location_count";
    public static final String LOCATION_ATTR_COMMUNICATED_LOCATIONS_NUMBER = "guide_location_count_communicated";
    public static final String LOCATION_ATTR_BOOKSHELF_IMAGE_URL = "bookshelf_icon_large";
    public static final String LOCATION_ATTR_KEYWORDS = "keywords";
    public static final String LOCATION_ATTR_TYPE_NAME = "type_name";
    public static final String LOCATION_ATTR_DISCOUNT = "discount";
    public static final String LOCATION_ATTR_PARENTS_NAME = "parents_name";
    public static final String LOCATION_ATTR_CPP_ID = "content_partner_product_id";
    public static final String LOCATION_ATTR_COUNTRY_CODE = "country_code";
    public static final String LOCATION_ATTR_MAIN_PUBLISHER_ID = "main_publisher_id";
    public static final String LOCATION_ATTR_GUIDE_MAJOR_UPDATE_DATE = "guide_major_update_date";
    public static final String LOCATION_ATTR_COMMON_NAME = "common_name";

    /**
     * Application context taken from the request's context. It is used to read the mini-app flag
     * and the single guide id for each guide.
     */
    private Context mApplicationContext;

    /**
     * Starts empty, so a reply with no list elements gives an empty list; only guides with a name
     * and a non-zero location id are added.
     */
    private List<TransientGuide> mGuides = new ArrayList<TransientGuide>();
    private Language mLanguage = null;

    protected GetListedGuidesResponse(final Language language, final APIRequest<?> request,
            HttpResponse result, Exception e) {
        super(request, result, e);
        mApplicationContext = request.getContext().getApplicationContext();
        mLanguage = language;
    }

    public List<TransientGuide> getGuides() {
        return mGuides;
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(final String uri, final String localName,
                    final String qName, final Attributes attributes) throws SAXException {
                // Other elements are ignored, so nesting does not matter; each list start tag
                // yields at most one guide.
                if (ELEMENT_LOCATION.equals(localName)) {
                    final TransientGuide guide = new TransientGuide();
                    guide.setLanguage(mLanguage);
                    guide.setName(attributes.getValue(LOCATION_ATTR_NAME));
                    // Numeric attributes go through parseInt or parseDouble with a default as the
                    // second argument, here 0 for votes.
                    guide.setVotes(parseInt(attributes.getValue(LOCATION_ATTR_VOTES), 0));
                    guide.setAddedToTripCount(parseInt(attributes
                            .getValue(LOCATION_ATTR_ADDED_TO_TRIP_COUNT), 0));
                    guide.setLongitude(parseDouble(attributes.getValue(LOCATION_ATTR_LONGITUDE), 0.0));
                    guide.setLatitude(parseDouble(attributes.getValue(LOCATION_ATTR_LATITUDE), 0.0));
                    // A guide gets the defaults 7 as category sub id and 2 as category id, not 0,
                    // when those attributes give nothing.
                    guide.setCategorySubId(parseInt(attributes.getValue(LOCATION_ATTR_TYPE_ID), 7));
                    guide.setCategoryId(parseInt(attributes.getValue(LOCATION_ATTR_TYPEGROUP_ID), 2));
                    // The location id must be set before the mini-app check below, which compares
                    // against it.
                    guide.setLocationId(parseInt(attributes.getValue(LOCATION_ATTR_ID), 0));
                    // The inapp_id_miniapp product id is used only in the mini-app build, and only
                    // for the guide whose location id equals the configured single guide id. For
                    // example, with single guide id 42, a list element with id 42 takes
                    // inapp_id_miniapp and id 43 takes iapp_id.
                    if (mApplicationContext.getResources().getBoolean(R.bool.is_garsavex_miniapp)
                            && SingleGuideAppUtils.getSingleGuideId(mApplicationContext) == guide.getLocationId()) {
                        guide.setInAppProductId(attributes.getValue(LOCATION_ATTR_IAPP_ID_MINIAPP)); 
                    } else {
                        guide.setInAppProductId(attributes.getValue(LOCATION_ATTR_IAPP_ID));   
                    }
                    // A missing product_type_id passes 0 to GuideProductType.valueOf.
                    guide.setProductType(GuideProductType.valueOf(parseInt(attributes
                            .getValue(LOCATION_ATTR_PRODUCT_TYPE_ID), 0)));
                    guide.setTripId(parseInt(attributes.getValue(LOCATION_ATTR_TRIP_ID), 0));
                    guide.setMarketProductCode(attributes.getValue(LOCATION_ATTR_MARKET_PRODUCT_CODE));
                    guide.setFormattedPrice(attributes.getValue(LOCATION_ATTR_MARKET_PRICE));
                    guide.setNumberOfLocations(parseInt(attributes
                            .getValue(LOCATION_ATTR_LOCATIONS_NUMBER), 0));
                    guide.setCommunicatedNumberOfLocations(parseInt(attributes
                            .getValue(LOCATION_ATTR_COMMUNICATED_LOCATIONS_NUMBER), 0));
                    guide.setBookShelfImageURL(attributes.getValue(LOCATION_ATTR_BOOKSHELF_IMAGE_URL));
                    guide.setKeywords(attributes.getValue(LOCATION_ATTR_KEYWORDS));
                    guide.setDiscountText(attributes.getValue(LOCATION_ATTR_DISCOUNT));
                    guide.setContentPartnerProductId(parseInt(attributes
                            .getValue(LOCATION_ATTR_CPP_ID), 0));

                    // Texts is filled after the guide's name, location id and trip id are set,
                    // because it reads them back. Both its location id and its guide id get the
                    // guide's location id.
                    final Texts texts = new Texts();
                    texts.setLanguage(mLanguage);
                    texts.setLocationId(guide.getLocationId());
                    texts.setGuideId(guide.getLocationId());
                    texts.setTripId(guide.getTripId());
                    texts.setCategorySubName(attributes.getValue(LOCATION_ATTR_TYPE_NAME));
                    texts.setName(guide.getName());
                    texts.setParentsName(attributes.getValue(LOCATION_ATTR_PARENTS_NAME));
                    guide.setTexts(texts);
                    // parseString takes the attribute name first and the attributes second, unlike
                    // the getValue reads around it.
                    guide.setCountryCode(parseString(LOCATION_ATTR_COUNTRY_CODE, attributes));

                    guide.setMainPublisherId(parseInt(attributes
                            .getValue(LOCATION_ATTR_MAIN_PUBLISHER_ID), 0));
                    guide.setLanguage(mLanguage);

                    // The reply gives seconds, and multiplying by 1000 as a long gives
                    // milliseconds for Date. For example, 1500000000 becomes 1500000000000 without
                    // int overflow; a zero or missing value leaves the major update unset.
                    final long majorUpdateDateInSeconds = parseLong(attributes
                            .getValue(LOCATION_ATTR_GUIDE_MAJOR_UPDATE_DATE), 0L);
                    if (majorUpdateDateInSeconds != 0) {
                        guide.setMajorUpdate(new Date(1000 * majorUpdateDateInSeconds));
                    }

                    guide.setCommonName(attributes.getValue(LOCATION_ATTR_COMMON_NAME));
                    
                    // Guides with no name, or with a zero location id (which includes an absent id
                    // attribute, since its default is 0), are dropped here after being fully
                    // built.
                    if (guide.getName() != null && guide.getLocationId() != 0) {
                        mGuides.add(guide);
                    }
                }
            }
        };
    }
}
