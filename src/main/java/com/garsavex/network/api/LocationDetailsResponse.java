/*
 * Parses the XML reply for one location into tours, affiliates, and the tour display offset and
 * repeat rate. The SAX handler fills the two lists and the two numbers element by element, and
 * endDocument bundles them into one LocationDetails. The language and location id are copied from
 * the request at construction and stamped on each tour. getTourList, getLocationDetails and
 * getYelpRating all read that bundle, so parsing must finish before they are called.
 */
package com.garsavex.network.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Affiliate;
import com.garsavex.models.AffiliatePartner;
import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.Tour;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses tours, the tour display offset and repeat rate, and affiliates of a location.
 */
public class LocationDetailsResponse extends XMLResponse {

	private static final String ATTR_AFFILIATE_ID = "affiliate_id";

	private static final String ATTR_RATING = "rating";
	private static final String ATTR_REVIEW_TEXT = "review_text";
	private static final String ATTR_PROM_PRICE = "from_price";
	private static final String ATTR_CURRENCY = "from_price_currency";

	private static final String ATTR_URL = "url";

	private static final String ELEMENT_TOUR = "tour";
	private static final String ELEMENT_AFFILIATE = "affiliate";
	private static final String ELEMENT_TOURS_LIST = "tours";
	private static final String ELEMENT_LIST = "list";

	private static final String ATTR_TOUR_OFFSET = "offset";
	private static final String ATTR_TOUR_REPEAT_RATE = "repeat";
	private static final String ATTR_TOUR_EXTERNAL_ID = "id";
	private static final String ATTR_TOUR_NAME = "name";
	private static final String ATTR_TOUR_DESCRIPTION = "description";
	private static final String ATTR_TOUR_FORMATTED_PRICE = "price";
	private static final String ATTR_TOUR_RAW_PRICE = "price_number";
	private static final String ATTR_TOUR_IMAGE_URL = "image";
	private static final String ATTR_TOUR_PROVIDER_ID = "provider_id";
	private static final String ATTR_LOCATIONS_MATCHED = "locations_matched";
	private static final String ATTR_LOCATIONS_TOTAL = "locations_total";

	/**
	 * Both stay 0 when there is no tours element. If offset parses but repeat does not, the offset
	 * is kept and repeat keeps its earlier value.
	 */
	private int repeatRate;
	private int displayOffset;

	/**
	 * Filled in document order while parsing; endDocument hands these same list objects to
	 * LocationDetails.
	 */
	private List<Affiliate> affiliates = new ArrayList<>();
	private List<Tour> tours = new ArrayList<>();

	/**
	 * Null until endDocument runs; getTourList and getYelpRating dereference it.
	 */
	private LocationDetails mLocationDetails;
	private int mLocationId;
	private Language mLanguage;

	LocationDetailsResponse(LocationDetailsRequest request, HttpResponse response, Exception exception) {
		super(request, response, exception);
		// Copied here so the handler can stamp them on each tour.
		this.mLanguage = request.getLanguage();
		this.mLocationId = request.getLocationId();
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
				// Elements other than the four named ones are ignored.
				switch (localName) {
					case ELEMENT_TOURS_LIST:
						try {
							// A missing attribute also ends up in the catch, because
							// Integer.parseInt rejects null with NumberFormatException.
							displayOffset = Integer.parseInt(attributes.getValue(ATTR_TOUR_OFFSET));
							repeatRate = Integer.parseInt(attributes.getValue(ATTR_TOUR_REPEAT_RATE));
						} catch (NumberFormatException e) {
							TwLog.w(getClass(), "Tour repeat rate and offset are missing for locationId: " + mLocationId + "error: " + e.getMessage());
						}
						break;

					case ELEMENT_TOUR:
					// Both element names are read as tours, using the same attribute set.
					case ELEMENT_LIST:
						Tour tour = new Tour();
						tour.setTitle(attributes.getValue(ATTR_TOUR_NAME));
						tour.setDescription(attributes.getValue(ATTR_TOUR_DESCRIPTION));
						tour.setExternalId(attributes.getValue(ATTR_TOUR_EXTERNAL_ID));
						tour.setPriceFormatted(attributes.getValue(ATTR_TOUR_FORMATTED_PRICE));
						tour.setImageUrl(attributes.getValue(ATTR_TOUR_IMAGE_URL));
						tour.setUrl(attributes.getValue(ATTR_URL));

						// For a value like "12,x,7", the string is split on commas, each piece
						// goes through stringIntegerMapper ("x" maps to null), and mapNotNull gets
						// the results. An empty value leaves matched locations unset.
						String matchedLocations = parseString(ATTR_LOCATIONS_MATCHED, attributes);
						if (!matchedLocations.isEmpty()) {
							tour.setMatchedLocations(CollectionUtils.mapNotNull(StringUtils.split(matchedLocations, ','), stringIntegerMapper));
						}
						// Falls back to 0 when the total is missing.
						tour.setTotalLocations(parseInt(attributes.getValue(ATTR_LOCATIONS_TOTAL), 0));

						// The price stays unset when the attribute is missing or empty. A
						// malformed value such as "12,5" is logged and skipped, so it does not
						// stop the parse.
						String rawPrice = attributes.getValue(ATTR_TOUR_RAW_PRICE);
						try {
							if (!TextUtils.isEmpty(rawPrice)) {
								tour.setPrice(Double.parseDouble(rawPrice));
							}
						} catch (NumberFormatException e) {
							TwLog.e(getClass(), "Invalid Tour price value: " + rawPrice + " expected at key: " + ATTR_TOUR_RAW_PRICE + " error: " + e.getMessage());
						}

						// Handled the same way as the raw price: empty means unset, and a bad
						// value is logged.
						String rawRating = attributes.getValue(ATTR_RATING);
						try {
							if (!TextUtils.isEmpty(rawRating)) {
								tour.setRating(Double.parseDouble(rawRating));
							}
						} catch (NumberFormatException e) {
							TwLog.e(getClass(), "Invalid Tour rating: " + rawRating + " expected at key: " + ATTR_RATING + " error: " + e.getMessage());
						}

						// The creation time is when the reply was parsed, not a value sent by the
						// server.
						tour.setCreated(new Date());
						tour.setLanguage(mLanguage);
						tour.setLocationId(mLocationId);
						String rawProviderId = attributes.getValue(ATTR_TOUR_PROVIDER_ID);

						// Only plain digit strings are accepted, so "-3" or " 7" leave the
						// provider id unset.
						if (!TextUtils.isEmpty(rawProviderId) && TextUtils.isDigitsOnly(rawProviderId)) {
							tour.setTourProviderId(Integer.valueOf(rawProviderId));
						}

						tours.add(tour);
						break;
					case ELEMENT_AFFILIATE:
						// A URL is required: an affiliate with a missing or empty URL is logged
						// and dropped. The provider id falls back to AffiliatePartner.NONE's id,
						// rating and price to 0.0, and the text fields to empty strings.
						String affiliateUrl = StringUtils.emptyIfNull(attributes.getValue(ATTR_URL));
						int providerId = parseInt(attributes.getValue(ATTR_AFFILIATE_ID), AffiliatePartner.NONE.id);
						if (affiliateUrl.isEmpty()) {
							TwLog.w(getClass(), "Skipping affiliate with empty URL, ID = " + providerId);
						} else {
							affiliates.add(new Affiliate(
									AffiliatePartner.fromId(providerId),
									affiliateUrl,
									parseDouble(attributes.getValue(ATTR_RATING), 0.0),
									StringUtils.emptyIfNull(attributes.getValue(ATTR_REVIEW_TEXT)),
									parseDouble(attributes.getValue(ATTR_PROM_PRICE), 0.0),
									StringUtils.emptyIfNull(attributes.getValue(ATTR_CURRENCY))
							));
						}
						break;
				}
			}

			@Override
			public void endDocument() throws SAXException {
				super.endDocument();
				// Runs after the base class's endDocument and is the only place the result object
				// is created.
				mLocationDetails = new LocationDetails(tours, displayOffset, repeatRate, affiliates);
			}
		};
	}

	public List<Tour> getTourList() {
		return mLocationDetails.getTours();
	}

	@NonNull
	public LocationDetails getLocationDetails() {
		return mLocationDetails;
	}

	/**
	 * Returns the yelp field chosen inside LocationDetails; this class does not pick it.
	 */
	public Affiliate getYelpRating() {
		return mLocationDetails.yelp;
	}

	@Override
	public Language getLanguage() {
		return mLanguage;
	}

	/**
	 * Returns null instead of throwing, so "7" gives 7, while "abc" and " 7" give null because
	 * parseInt does not trim spaces.
	 */
	private Mapper<String, Integer> stringIntegerMapper = new Mapper<String, Integer>() {
		@Override
		public Integer apply(String source) {
			try {
				return Integer.parseInt(source);
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
	};

}
