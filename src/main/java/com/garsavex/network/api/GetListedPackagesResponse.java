/*
 * Parses the package-list XML into PackageDeal objects and keeps only deals whose type this build
 * supports. Parsing works as a small state machine over start and end tags. A list start tag
 * builds a candidate deal, and product_description and description_item tags collect a
 * description. End tags attach that description to the current deal and add the deal to mDeals.
 * The fields mDeal and productDescription* carry state between callbacks, so a description must
 * appear between a deal's start and end tags to reach it.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.ProductDescriptionItemIcon;
import com.garsavex.models.ProductDescriptionType;
import com.garsavex.models.Publisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetListedPackagesResponse extends XMLResponse {

    /**
     * The same name, list, marks a guide in GetListedGuidesResponse.
     */
    public static final String ELEMENT_PACKAGE_DEALS = "list";

    public static final String PACKAGE_DEAL_ATTR_COUPON_ID = "coupon_id";
    public static final String PACKAGE_DEAL_ATTR_DISCOUNT_TEXT = "discount";
    public static final String PACKAGE_DEAL_ATTR_SUBTITLE = "product_subtitle";
    public static final String PACKAGE_DEAL_ATTR_TITLE = "product_title";
    /**
     * product_description is also an element name below; this constant is the attribute read from
     * the list element itself.
     */
    public static final String PACKAGE_DEAL_ATTR_DESCRIPTION = "product_description";
    public static final String PACKAGE_DEAL_ATTR_IN_APP_ID = "iapp_id";
    public static final String PACKAGE_DEAL_ATTR_CPP_ID = "content_partner_product_id";
    public static final String PACKAGE_DEAL_ATTR_COMMON_NAME = "common_name";
    public static final String PACKAGE_DEAL_ATTR_USES_PER_CLIENT = "uses_per_client";
    public static final String PACKAGE_DEAL_ATTR_PRICE = "price";
    public static final String PACKAGE_DEAL_ATTR_CURRENCY = "currency";
    public static final String PACKAGE_DEAL_ATTR_BUTTON_TITLE = "product_button_title";
    private static final String PACKAGE_DEAL_ATTR_COVER_MEDIA_ID = "cover_media_id";
    private static final String PACKAGE_DEAL_ATTR_COVER_MEDIA_AUTHOR = "cover_media_author";
    private static final String PACKAGE_DEAL_ATTR_TYPE_ID = "type_id";

    private static final String ELEMENT_PRODUCT_DESCRIPTION = "product_description";
    private static final String ELEMENT_DESCRIPTION_ITEM = "description_item";

    private static final String ATTR_TYPE = "type";
    private static final String ATTR_INTRO = "intro";
    private static final String ATTR_PUBLISHER_IDS = "publisher_ids";
    private static final String ATTR_ICON = "icon";
    private static final String ATTR_TEXT = "text";

    /**
     * Deals kept so far; a deal joins only when its list end tag is reached.
     */
    private final List<PackageDeal> mDeals = new ArrayList<PackageDeal>();
    private Language mLanguage;
    private Context mContext;
    /**
     * Candidate deal of the list element being parsed. It is null when no deal is open or when the
     * last one failed the type and coupon checks.
     */
    private PackageDeal mDeal;
    /**
     * Built from the same resource array the request sends as type_ids, so only requested types
     * can be kept.
     */
    private Set<PackageType> mSupportedPackageTypes;

    /**
     * Scratch values for the product_description element in progress. They are reset at each
     * product_description start tag and turned into a ProductDescription at its end tag.
     */
    private String productDescriptionIntro = "";
    private ProductDescriptionType productDescriptionType = ProductDescriptionType.NONE;
    private List<ProductDescriptionItem> productDescriptionItems = new ArrayList<ProductDescriptionItem>();
    /**
     * Last ProductDescription built; it is kept even when no deal is open to take it.
     */
    private ProductDescription description;

    protected GetListedPackagesResponse(final GetListedPackagesRequest request,
            final HttpResponse result, final Exception e) {
        super(request, result, e);
        mLanguage = request.getLanguage();
        mContext = request.getContext();
        mSupportedPackageTypes = new HashSet<PackageType>();
        final int[] supportedPackageTypeIds = request.getContext().getResources()
                .getIntArray(R.array.supported_package_type_ids);
        // Each id becomes a PackageType, and duplicate ids collapse in the set.
        for (int i = 0, supportedPackageTypeIdsLength = supportedPackageTypeIds.length; i < supportedPackageTypeIdsLength; i++) {
            int supportedPackageTypeId = supportedPackageTypeIds[i];
            mSupportedPackageTypes.add(PackageType.valueOf(supportedPackageTypeId));
        }
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(final String uri, final String localName,
                    final String qName, final Attributes attributes) throws SAXException {
                int index = -1;
                // Element names map to an index first, and the second switch acts on it; unmatched
                // names leave -1 and are ignored.
                switch (localName) {
                case ELEMENT_PACKAGE_DEALS:
                    index = 0;
                    break;
                case ELEMENT_PRODUCT_DESCRIPTION:
                    index = 1;
                    break;
                case ELEMENT_DESCRIPTION_ITEM:
                    index = 2;
                    break;
                }
                switch (index) {
                case 0:
                    // Cleared first, so a rejected deal never leaves the previous deal in place to
                    // be described or added twice.
                    mDeal = null;
                    final PackageDeal deal = new PackageDeal();
                    deal.setCouponId(parseInt(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_COUPON_ID), -1));
                    deal.setDiscountText(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_DISCOUNT_TEXT));
                    deal.setProductButtonTitle(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_BUTTON_TITLE));
                    deal.setProductSubtitle(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_SUBTITLE));
                    deal.setProductTitle(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_TITLE));
                    // The two characters backslash and n in the attribute become a real line
                    // break, so one attribute can hold several lines.
                    deal.setProductDescription(parseString(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_DESCRIPTION, attributes)
                            .replace("\\n", "\n"));
                    deal.setInAppId(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_IN_APP_ID));
                    deal.setContentPartnerProductId(parseInt(attributes
                            .getValue(PACKAGE_DEAL_ATTR_CPP_ID), 0));
                    deal.setLanguage(mLanguage);
                    deal.setCommonName(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_COMMON_NAME));
                    deal.setUsesPerClient(parseInt(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_USES_PER_CLIENT),
                            0));
                    deal.setCoverMediaId(parseLong(
                            attributes
                                    .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_COVER_MEDIA_ID),
                            0));
                    deal.setCoverMediaAuthor(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_COVER_MEDIA_AUTHOR));
                    // A missing type_id gives -1, which means STANDARD; any other id goes through
                    // PackageType.valueOf.
                    final int typeId = parseInt(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_TYPE_ID), -1);
                    deal.setType(typeId == -1 ? PackageType.STANDARD : PackageType.valueOf(typeId));
                    final double price = parseDouble(attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_PRICE), 0);
                    final String currency = attributes
                            .getValue(GetListedPackagesResponse.PACKAGE_DEAL_ATTR_CURRENCY);
                    // Price and currency are set together or not at all. A zero price or an empty
                    // currency leaves both unset, so price 4.99 with no currency sets neither.
                    if (price != 0 && !TextUtils.isEmpty(currency)) {
                        deal.setPrice(price);
                        deal.setCurrency(currency);
                    }
                    // A deal is kept only if its type is supported. Non-standard types need
                    // nothing more. A STANDARD deal also needs a coupon id and a uses-per-client
                    // value other than -1, and its coupon id must equal the decoy or the unlimited
                    // package coupon id resource. For example, a STANDARD deal with no coupon_id
                    // gets -1 and is dropped.
                    if (mSupportedPackageTypes.contains(deal.getType())
                            && (deal.getType() != PackageType.STANDARD || (deal.getCouponId() != -1
                                    && deal.getUsesPerClient() != -1 && (deal.getCouponId() == mContext
                                    .getResources().getInteger(R.integer.decoy_package_coupon_id) || deal
                                    .getCouponId() == mContext.getResources().getInteger(
                                    R.integer.unlimited_package_coupon_id))))) {
                        // Gift packages are bought as GIFT_PACKAGE, and every other kept type as
                        // PACKAGE.
                        deal.setPurchaseType(deal.getType() == PackageType.GIFT_PACKAGE ? MobilePurchaseType.GIFT_PACKAGE
                                : MobilePurchaseType.PACKAGE);
                        mDeal = deal;
                    }
                    break;
                case 1:
                    // A new list per product_description, so items of one description never carry
                    // into the next.
                    productDescriptionItems = new ArrayList<ProductDescriptionItem>();
                    productDescriptionType = ProductDescriptionType.from(parseString(ATTR_TYPE,
                            attributes));
                    productDescriptionIntro = parseString(ATTR_INTRO, attributes);
                    break;
                case 2:
                    // Each item gets its icon, its text and a publisher list. publisher_ids is
                    // split on commas, and each part is parsed as an int (default -1) before
                    // Publisher.fromPublisherId; 3,5 gives the publishers for ids 3 and 5. Items
                    // seen before any product_description start tag go to the initial empty list.
                    productDescriptionItems.add(new ProductDescriptionItem(ProductDescriptionItemIcon.from(parseString(
                            ATTR_ICON, attributes)), CollectionUtils.map(
                            Arrays.asList(StringUtils
                                    .split(
                                            parseString(ATTR_PUBLISHER_IDS,
                                                    attributes), ',')),
                            new Mapper<String, Publisher>() {

                                @Override
                                public Publisher apply(String id) {
                                    return Publisher.fromPublisherId(parseInt(id, -1));
                                }
                            }), parseString(ATTR_TEXT, attributes)));
                    break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // The base handler's end-element work runs before the local checks.
                super.endElement(uri, localName, qName);
                int index = -1;
                switch (localName) {
                case ELEMENT_PRODUCT_DESCRIPTION:
                    index = 0;
                    break;
                case ELEMENT_PACKAGE_DEALS:
                    index = 1;
                    break;
                }
                switch (index) {
                case 0:
                    // Built from the scratch values even when no deal is open. It reaches a deal
                    // only when mDeal is set, so a description for a rejected deal goes nowhere.
                    description = new ProductDescription(productDescriptionIntro,
                            productDescriptionType, productDescriptionItems);
                    if (mDeal != null) {
                        mDeal.setDescription(description);
                    }
                    break;
                case 1:
                    // The deal is added at its end tag, after any nested description has been
                    // attached; a rejected deal left mDeal null and is skipped.
                    if (mDeal != null) {
                        mDeals.add(mDeal);
                    }
                    break;
                }
            }
        };
    }

    /**
     * Returns the same list object the handler fills, in document order.
     */
    public List<PackageDeal> getListedPackages() {
        return mDeals;
    }
}
