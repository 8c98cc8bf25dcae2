/*
 * Parses a guide-info reply. The root element gives cover media, sunrise, sunset, time zone and
 * phrasebook URL. Each "location" element gives a top location, and each "product_description"
 * with its "description_item" children gives a description. Description state is built while tags
 * open and turned into a ProductDescription when the "product_description" tag closes, where it is
 * kept as the free or value description by its type. Parsing also writes a non-empty time zone id
 * to user preferences for this guide as a side effect.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.ProductDescriptionItemIcon;
import com.garsavex.models.ProductDescriptionType;
import com.garsavex.models.Publisher;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GuideInfoResponse extends XMLResponse {
	private static final String ELEMENT_PRODUCT_DESCRIPTION = "product_description";
	private static final String ELEMENT_DESCRIPTION_ITEM = "description_item";
	private static final String ATTR_INTRO = "intro";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_ICON = "icon";
	private static final String ATTR_PUBLISHER_IDS = "publisher_ids";
	private static final String ATTR_TEXT = "text";

	private static final String ATTR_COVER_MEDIA_ID = "cover_media_id";
	private static final String ATTR_COVER_MEDIA_AUTHOR = "cover_media_author";
	private static final String ATTR_SUNRISE = "sunrise";
	private static final String ATTR_SUNSET = "sunset";
	private static final String ATTR_TIMEZONE_ID = "timezone_id";
	/**
	 * Both stay null until a "product_description" of the matching type closes. Descriptions of
	 * any other type are built and then dropped.
	 */
	private ProductDescription freeDescription;
	private ProductDescription valueDescription;

	// Attributes and Elements
	private static final String ELEMENT_LOCATION = "location";
	private static final String ATTR_LOCATION_ID = "location_id";
	private static final String ATTR_LOCATION_NAME = "location_name";
	private static final String ATTR_LOCATION_TYPE = "location_type";
	private static final String ATTR_PHRASEBOOK_URL = "phrasebook_url";

	/**
	 * These hold the description currently being parsed. They are reset at each
	 * "product_description" start and read when it ends.
	 */
	private String productDescriptionIntro = "";
	private String phrasebookUrl = "";
	private ProductDescriptionType productDescriptionType = ProductDescriptionType.NONE;
	private List<ProductDescriptionItem> productDescriptionItems = new ArrayList<ProductDescriptionItem>();

	private List<ServerSideChapter> mTopLocations;

	private int mCoverMediaId;
	private String mCoverMediaAuthor;
	private String mSunrise;
	private String mSunset;
	private String mTimeZoneId;
	private int mGuideId;

	protected GuideInfoResponse(GuideInfoRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);

		this.mTopLocations = new ArrayList<ServerSideChapter>();
		// The id comes from the request, because the reply's location elements are tagged with it
		// and the time zone is stored under it.
		this.mGuideId = request.getGuideId();
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
				switch (localName) {
				case "response":
					mCoverMediaId = parseInt(attributes.getValue(ATTR_COVER_MEDIA_ID), 0);
					mCoverMediaAuthor = attributes.getValue(ATTR_COVER_MEDIA_AUTHOR);
					mSunrise = attributes.getValue(ATTR_SUNRISE);
					mSunset = attributes.getValue(ATTR_SUNSET);
					mTimeZoneId = attributes.getValue(ATTR_TIMEZONE_ID);
					// parseString takes the attribute name first, the reverse of the
					// getValue-based calls above.
					phrasebookUrl = parseString(ATTR_PHRASEBOOK_URL, attributes);

					// A missing or empty time zone leaves any stored preference for this guide
					// unchanged.
					if (!TextUtils.isEmpty(mTimeZoneId)) {
						UserSharedPreferences.get().setGuideTimeZoneId(mGuideId, mTimeZoneId);
					}

					break;
				case ELEMENT_LOCATION:
					final ServerSideChapter location = new ServerSideChapter();
					location.setGuideId(mGuideId);
					// Top locations belong to no trip, so the trip id is fixed at 0, and each one
					// takes the response's language.
					location.setTripId(0);
					location.setLanguage(GuideInfoResponse.this.getLanguage());

					location.setLocationId(parseInt(attributes.getValue(ATTR_LOCATION_ID), 0));
					location.setTitle(attributes.getValue(ATTR_LOCATION_NAME));
					location.setCategorySubName(attributes.getValue(ATTR_LOCATION_TYPE));
					location.setItemType(ListItemType.LocationListItem);
					mTopLocations.add(location);
					break;

				case ELEMENT_PRODUCT_DESCRIPTION:
					// A new list is made for each description, so one description's items never
					// leak into the next. Each "description_item" is appended to it until the end
					// tag.
					productDescriptionItems = new ArrayList<ProductDescriptionItem>();
					productDescriptionType = ProductDescriptionType.from(parseString(ATTR_TYPE, attributes));
					productDescriptionIntro = parseString(ATTR_INTRO, attributes);
					break;

				case ELEMENT_DESCRIPTION_ITEM:
					// "publisher_ids" is split on commas, and each part is parsed and looked up.
					// Lookups that return NONE become null, and mapNotNull drops them, so the item
					// keeps only recognized publishers.
					productDescriptionItems.add(new ProductDescriptionItem(ProductDescriptionItemIcon.from(parseString(
							ATTR_ICON, attributes)), CollectionUtils.mapNotNull(Arrays.asList(StringUtils.split(parseString(ATTR_PUBLISHER_IDS,
							attributes), ',')),
							new Mapper<String, Publisher>() {
						@Override
						public Publisher apply(String publisherIdStr) {
							int publisherId = parseInt(publisherIdStr, -1);
							Publisher publisher = Publisher.fromPublisherId(publisherId);
							return publisher == Publisher.NONE ? null : publisher;
						}
					}), parseString(ATTR_TEXT, attributes)));
					break;

				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// Calls the base endElement first so the base handler's own work still runs before
				// this handler finishes the description.
				super.endElement(uri, localName, qName);

				switch (localName) {
				case ELEMENT_PRODUCT_DESCRIPTION:
					// Built from the state gathered since the matching start tag. If the reply has
					// two descriptions of the same type, the later one replaces the earlier.
					ProductDescription productDescription = new ProductDescription(
							productDescriptionIntro,
							productDescriptionType,
							productDescriptionItems);
					if (productDescription.type == ProductDescriptionType.FREE) {
						freeDescription = productDescription;
					} else if (productDescription.type == ProductDescriptionType.VALUE) {
						valueDescription = productDescription;
					}
					break;
				}
			}
		};
	}

	public int getCoverMediaId() {
		return mCoverMediaId;
	}

	public String getCoverMediaAuthor() {
		return mCoverMediaAuthor;
	}

	public String getSunrise() {
		return mSunrise;
	}

	public String getSunset() {
		return mSunset;
	}

	public String getTimeZoneId() {
		return mTimeZoneId;
	}

	public int getGuideId() {
		return mGuideId;
	}

	public List<ServerSideChapter> getTopLocations() {
		return mTopLocations;
	}

	public ProductDescription getFreeDescription() {
		return freeDescription;
	}

	public ProductDescription getValueDescription() {
		return valueDescription;
	}

	public String getPhrasebookUrl() {
		return phrasebookUrl;
	}
}
