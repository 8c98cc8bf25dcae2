/*
 * Parses the server configuration XML into typed settings that the app reads back through getters.
 * XMLResponse runs the SAX parse with the handler from newContentHandler, and its doStartElement
 * fills the fields element by element. The config element carries most flat settings as
 * attributes, user_data carries the upsell intent, and publisher, test and client elements each
 * add map entries. The flags mIsInAbTests and mIsInGoogleSignIn are set when ab_tests or
 * google_sign_in starts and cleared in endElement, so test and client elements count only when
 * nested inside them. Private helpers turn comma-separated attribute values into sets, maps and ad
 * network lists.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.ads.AdNetwork;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.notification.CrmNotificationAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ServerConfigResponse extends XMLResponse implements Serializable {
	
	private static final long														serialVersionUID						= -4402528781777359553L;
	
	/**
	 * Element and attribute names as they appear in the XML; the handler compares elements by
	 * localName and reads attributes through Attributes.getValue with these strings.
	 */
	public static final String														ELEMENT_CONFIG							= "config";
	public static final String														ELEMENT_USER_DATA						= "user_data";
	public static final String														ATTR_BLOG_URL							= "blog_url";
	public static final String														ATTR_INSTAGRAM_URL						= "instagram_url";
	
	private static final String														ATTR_STORE_LOCATION_TIME				= "store_location_time";
	public static final String														ATTR_STORE_LOCATION_DISTANCE			= "store_location_distance";
	
	public static final String														ATTR_GUIDE_VERSION						= "guide_version";	
	public static final String														ATTR_SKOBBLER_AVAILABLE_VERSIONS		= "skobbler_available_versions";
	
	public static final String														ATTR_AD_NETWORK_FREE					= "ad_networks_free";
	public static final String														ATTR_AD_NETWORK_PAID					= "ad_networks_paid";
	public static final String														ATTR_FLIGHT_BOOKING_ENABLED				= "flight_booking_enabled";
	public static final String														ATTR_FLIGHT_BOOKING_LOCATION_BLACKLIST	= "flight_booking_location_blacklist";
	public static final String														ATTR_CHAPTER_ID_BLACKLIST				= "chapter_id_blacklist";
	public static final String														ATTR_OPEN_HELP_AS_EMAIL					= "open_help_as_email";
	public static final String														ATTR_STRING_TRANSLITERATIONS					= "string_transliterations";
	public static final String														ATTR_ENHANCED_RATING_ENABLED			= "enhanced_rating_enabled";
	public static final String														ATTR_SESSION_CHECK_HOLDOFF_TIME			= "session_check_holdoff_time";
	public static final String														ATTR_GET_MOBILE_SALES_HOLDOFF_TIME			= "get_mobile_sales_holdoff_time";
	public static final String														ATTR_EXCHANGE_RATES_EU					= "exchange_rates_EUR";
	public static final String														ATTR_UPSELL_INTENT_TYPE					= "upsell_intent_type";
	public static final String														ATTR_UPSELL_INTENT_LOCATION_ID			= "upsell_intent_location_id";
	public static final String														ATTR_UPSELL_INTENT_USER_EMAIL			= "upsell_intent_email";
	public static final String														ATTR_UPSELL_INTENT_USER_IDENTITY_PROVIDER			= "upsell_intent_provider";
	public static final String														ATTR_UPSELL_INTENT_SUPPORTED_LANGUAGES_MESSAGE			= "upsell_intent_supported_languages_message";
	
	public static final String														ATTR_ID									= "id";
	public static final String														ATTR_VARIANT								= "variant";
	public static final String														ATTR_NAME									= "name";
	public static final String														ELEMENT_AB_TESTS							= "ab_tests";
	public static final String														ELEMENT_TEST								= "test";
	
	public static final String														ELEMENT_PUBLISHER							= "publisher";
	/**
	 * Same attribute string as ATTR_ID: this one is read on publisher elements, while ATTR_ID is
	 * read on client elements.
	 */
	public static final String														ATTR_PUBLISHER_ID							= "id";
	public static final String														ATTR_AUTHOR_IDS							= "author_ids";
	
	public static final String														ELEMENT_GOOGLE_SIGN_IN					= "google_sign_in";
	public static final String														ELEMENT_CLIENT							= "client";
	public static final String														ATTR_PACKAGE								= "package";
	
	private Map<String, String>														stringTransliterations;
	/**
	 * Starts at -1 and changes only through setErrorCode; the XML handler never writes it.
	 */
	private int																		mErrorCode								= -1;
	/**
	 * Both CRM maps stay null until a config element is parsed; their getters return empty maps in
	 * that case.
	 */
	private Map<String, String>														mCrmNotificationStrings;
	private Map<String, Integer>													mCrmNotificationInts;
	
	private boolean																	mFlightBookingEnabled;
	private Set<Integer>															mFlightBookingLocationBlacklist;
	private Set<Integer>															mChapterIdBlacklist;
	private String																	mExchangeRatesFromEURcsv;
	private List<AdNetwork>															mAdNetworkFree;
	private List<AdNetwork>															mAdNetworkPaid;
	
	private int																		mGuideVersion;
	private List<String>															mSkobblerAvailableVersions;
	private boolean																	mOpenHelpAsEmail;
	
	private long																	mSessionCheckHoldoffSeconds;
	private long																	mGetMobileSalesHoldoffSeconds;
	
	private boolean																	mEnhancedRatingEnabled;
	
	private int																		mUpsellIntentLocationId;
	private SetUpsellIntentRequest.UpsellIntentType									mUpsellIntentType;
	private String																	mUpSellIntentSupportedLanguagesMessage;
	private String																	mUpSellIntentUserEmail;
	private String																	mUpSellIntentUserIdentityProviderName;
	
	private String																	mBlogUrl;
	private String																	mInstagramUrl;
	
	/**
	 * True only between the start and end tags of ab_tests; test elements seen outside that span
	 * are ignored.
	 */
	private boolean																	mIsInAbTests;
	private Map<String, String>														mAbTestEntries;
	
	/**
	 * Filled from publisher elements; a publisher with no valid author id gets no entry at all.
	 */
	private Map<Integer/*publisherId*/, Set<Integer/*authorId*/>>					publisherIdToAuthorIds;
	
	/**
	 * True only inside a google_sign_in element, where client elements map each web client id to a
	 * set of package names.
	 */
	private boolean mIsInGoogleSignIn;
	private Map<String/*web client id*/, Set<String/*package*/>> googleSignInClientIds;
	
	/**
	 * Both read from the config element through parseLong with 0 as the fallback argument.
	 */
	private long backgroundLocationDistance;
	private long backgroundLocationTime;

	/**
	 * Pre-creates the collections that getters return directly, so they are empty rather than null
	 * when the XML lacks the matching element. The config element later replaces
	 * mChapterIdBlacklist every time, and mSkobblerAvailableVersions only when its attribute is
	 * present.
	 */
	protected ServerConfigResponse (final APIRequest request, final HttpResponse httpResponse, final Exception exception) {
		super(request, httpResponse, exception);
		mSkobblerAvailableVersions = new ArrayList<String>();
		mAbTestEntries = new HashMap<String, String>();
		mChapterIdBlacklist = new HashSet<Integer>();
		this.publisherIdToAuthorIds = new HashMap<>();
		this.googleSignInClientIds = new HashMap<>();
	}

	@Override
	protected SAXContentHandler newContentHandler () {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement (final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
				switch (localName) {
					case ELEMENT_CONFIG :
						// The ';'-separated versions become a fixed-size list from Arrays.asList,
						// so callers cannot add to it; String.split drops trailing empty pieces,
						// so "a;b;" gives [a, b]. If the attribute is absent, the empty list from
						// the constructor stays.
						final String guideVersion = attributes.getValue(ATTR_GUIDE_VERSION);
						final String availableSkobblerVersions = attributes.getValue(ATTR_SKOBBLER_AVAILABLE_VERSIONS);
						if (availableSkobblerVersions != null) {
							mSkobblerAvailableVersions = Arrays.asList(availableSkobblerVersions.split(";"));
						}
						// Without the attribute, mGuideVersion keeps its field default of 0.
						if (guideVersion != null) {
							mGuideVersion = parseInt(guideVersion, 0);
						}
						final String adNetworksFree = attributes.getValue(ATTR_AD_NETWORK_FREE);
						// parseAdNetworks returns null for a missing attribute, so both ad network
						// getters can return null.
						mAdNetworkFree = parseAdNetworks(adNetworksFree);
						final String adNetworksPaid = attributes.getValue(ATTR_AD_NETWORK_PAID);
						mAdNetworkPaid = parseAdNetworks(adNetworksPaid);
						mExchangeRatesFromEURcsv = attributes.getValue(ATTR_EXCHANGE_RATES_EU);
						mCrmNotificationInts = loadCrmNotificationIntegers(attributes);
						mCrmNotificationStrings = loadCrmNotificationStrings(attributes);
						// Only the exact string "1" enables a flag; "true", "0" or a missing
						// attribute give false. The same rule applies to flight booking and
						// open-help-as-email below.
						mEnhancedRatingEnabled = "1".equals(attributes.getValue(ATTR_ENHANCED_RATING_ENABLED));
						mSessionCheckHoldoffSeconds = parseLong(attributes.getValue(ATTR_SESSION_CHECK_HOLDOFF_TIME), 0);
						mGetMobileSalesHoldoffSeconds = parseLong(attributes.getValue(ATTR_GET_MOBILE_SALES_HOLDOFF_TIME), 0);
						mBlogUrl = attributes.getValue(ATTR_BLOG_URL);
						mInstagramUrl = attributes.getValue(ATTR_INSTAGRAM_URL);
						mFlightBookingEnabled = "1".equals(attributes.getValue(ATTR_FLIGHT_BOOKING_ENABLED));
						// Both blacklists are always non-null after this, and empty when the
						// attribute is missing or empty.
						mFlightBookingLocationBlacklist = parseIntegerSetFromCsv(attributes.getValue(ATTR_FLIGHT_BOOKING_LOCATION_BLACKLIST));
						mChapterIdBlacklist = parseIntegerSetFromCsv(attributes.getValue(ATTR_CHAPTER_ID_BLACKLIST));
						mOpenHelpAsEmail = "1".equals(attributes.getValue(ATTR_OPEN_HELP_AS_EMAIL));
						// Pairs such as "a:b,c:d" become {a=b, c=d}.
						stringTransliterations = parseStringMapFromCsv(parseString(ATTR_STRING_TRANSLITERATIONS, attributes));
						backgroundLocationDistance = parseLong(attributes.getValue(ATTR_STORE_LOCATION_DISTANCE), 0);
						backgroundLocationTime = parseLong(attributes.getValue(ATTR_STORE_LOCATION_TIME), 0);
						break;
					case ELEMENT_USER_DATA :
						// Each upsell string is stored only when it is non-empty, so a blank
						// attribute leaves the field as it was, which is null if it was never set.
						final String localeString = attributes.getValue(ATTR_UPSELL_INTENT_SUPPORTED_LANGUAGES_MESSAGE);
						
						if (localeString != null && !localeString.isEmpty()) {
							mUpSellIntentSupportedLanguagesMessage = localeString;
						}
						
						final String locationId = attributes.getValue(ATTR_UPSELL_INTENT_LOCATION_ID);
						// The type is read even when the attribute is absent: parseInt gets 0 as
						// its fallback, and the int is mapped through UpsellIntentType.valueOf.
						mUpsellIntentType = SetUpsellIntentRequest.UpsellIntentType.valueOf(parseInt(attributes.getValue(ATTR_UPSELL_INTENT_TYPE), 0));
						
						if (locationId != null) {
							mUpsellIntentLocationId = parseInt(locationId, 0);
						}
						
						String email = attributes.getValue(ATTR_UPSELL_INTENT_USER_EMAIL);
						if (email != null && !email.isEmpty()) {
							mUpSellIntentUserEmail = email;
						}
						
						String provider = attributes.getValue(ATTR_UPSELL_INTENT_USER_IDENTITY_PROVIDER);
						if (provider != null && !provider.isEmpty()) {
							mUpSellIntentUserIdentityProviderName = provider;
						}
						
						break;
						
					case ELEMENT_AB_TESTS : {
						mIsInAbTests = true;
						break;
					}
						
					case ELEMENT_TEST : {
						// Returning here has the same effect as break: the element is ignored.
						if (!mIsInAbTests) {
							return;
						}
						
						final String testName = attributes.getValue(ATTR_NAME);
						final String variant = attributes.getValue(ATTR_VARIANT);
						
						// A test needs both a name and a variant; a repeated test name replaces
						// the earlier variant.
						if (testName != null && !testName.isEmpty() && variant != null && !variant.isEmpty()) {
							mAbTestEntries.put(testName, variant);
						}
						
						break;
					}
						
					case ELEMENT_PUBLISHER : {
						// -1 is both the parse fallback and the marker for a bad id, so a
						// publisher whose id really is -1 is skipped as well.
						final Integer publisherId = parseInt(attributes.getValue(ATTR_PUBLISHER_ID), -1);
						if (publisherId == -1) {
							TwLog.w(getClass(), "Skipping publisher with invalid publisher ID: " + attributes.getValue(ATTR_PUBLISHER_ID));
							return;
						}
						final String authorIdsString = attributes.getValue(ATTR_AUTHOR_IDS);
						if (authorIdsString != null && !authorIdsString.isEmpty()) {
							// Each author id is parsed on its own, and a bad one is logged and
							// skipped, so "3,x,5" yields {3, 5}.
							final String[] authorIdTexts = StringUtils.split(authorIdsString, ',');
							final Set<Integer> authorIds = new HashSet<>();
							for (final String authorIdText : authorIdTexts) {
								Integer authorId;
								try {
									authorId = Integer.parseInt(authorIdText);
								} catch (final NumberFormatException e) {
									TwLog.w(getClass(), "Invalid authorId!", e);
									continue;
								}
								authorIds.add(authorId);
							}
							// If no author id parsed, the publisher is left out rather than stored
							// with an empty set; a repeated publisher id replaces the earlier
							// entry.
							if (authorIds.isEmpty()) {
								TwLog.w(getClass(), "Skipping publisher with empty authorIds, ID = " + publisherId);
								return;
							}
							publisherIdToAuthorIds.put(publisherId, authorIds);
						} else {
							TwLog.w(getClass(), "Skipping publisher with empty authorIds, ID = " + publisherId);
						}
						break;
					}

					case ELEMENT_GOOGLE_SIGN_IN : {
						mIsInGoogleSignIn  = true;
						break;
					}

					case ELEMENT_CLIENT : {
						if (!mIsInGoogleSignIn) {
							return;
						}
						// The packages attribute is split on ',' into a set, so "p1,p2,p1" gives
						// {p1, p2}; a repeated client id replaces the earlier set.
						final String clientId = parseString(ATTR_ID, attributes);
						final String packages = parseString(ATTR_PACKAGE, attributes);
						googleSignInClientIds.put(clientId, new HashSet<>(Arrays.asList(StringUtils.split(packages, ','))));
						break;
					}
				}
			}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					switch (localName) {
						case ELEMENT_AB_TESTS : {
							mIsInAbTests = false;
							break;
						}
						case ELEMENT_GOOGLE_SIGN_IN: {
							mIsInGoogleSignIn = false;
							break;
						}
					}
				}
			};
	}
	
	/**
	 * Splits on ',' and drops every entry for which StringUtils.parseInt returns its -1 fallback,
	 * so a real -1 is dropped too; "4,-1,7" gives {4, 7}. Null or empty input returns an empty
	 * set, never null, and duplicates collapse.
	 */
	private Set<Integer> parseIntegerSetFromCsv (final String input) {
		final Set<Integer> result = new HashSet<Integer>();
		if (input == null || input.isEmpty()) {
			return result;
		}
		final String[] elements = StringUtils.split(input, ',');
		for (final String element : elements) {
			final int parsed = StringUtils.parseInt(element, -1);
			if (parsed != -1) {
				result.add(Integer.valueOf(parsed));
			}
		}
		return result;
	}
	
	/**
	 * Splits entries on ',' and each entry on ':', taking the first part as key and the second as
	 * value. Null or empty input gives an empty map, and a repeated key keeps the last value.
	 */
	private Map<String, String> parseStringMapFromCsv (final String input) {
		final Map<String, String> result = new HashMap<String, String>();
		if (input == null || input.isEmpty()) {
			return result;
		}
		final String[] entries = StringUtils.split(input, ',');
		for (final String entry : entries) {
			final String[] keyValuePair = StringUtils.split(entry, ':');
			result.put(keyValuePair[0], keyValuePair[1]);
		}
		return result;
	}

	/**
	 * Reads only the names listed in CRM_NOTIFICATION_INTEGER_ATTRIBUTES. Empty, non-numeric and
	 * zero values are logged and left out, so "15" is stored as 15, while "0" and "abc" leave no
	 * key, and callers see absence rather than zero.
	 */
	private HashMap<String, Integer> loadCrmNotificationIntegers(Attributes attributes) {
		final HashMap<String, Integer> notifications = new HashMap<String, Integer>();
		for (final String attributeName : CrmNotificationAttributes.CRM_NOTIFICATION_INTEGER_ATTRIBUTES) {
			final String value = attributes.getValue(attributeName);
			if (TextUtils.isEmpty(value)) {
				TwLog.i(getClass(), "No value received for CRM notification attribute: " + attributeName);
				continue;
			}
			Integer intValue;
			try {
				intValue = Integer.valueOf(value);
			} catch (final NumberFormatException e) {
				TwLog.e(getClass(), "Non-number value received for CRM notification attribute " + attributeName + ": " + value);
				continue;
			}
			if (intValue.intValue() == 0) {
				TwLog.i(getClass(), "Zero value received for CRM notification attribute: " + attributeName);
				continue;
			}
			notifications.put(attributeName, intValue);
		}
		return notifications;
	}
	/**
	 * Same lookup over CRM_NOTIFICATION_STRING_ATTRIBUTES, but the only value skipped is an empty
	 * one; any non-empty text is stored as given.
	 */
	private HashMap<String, String> loadCrmNotificationStrings(Attributes attributes) {
		final HashMap<String, String> notifications = new HashMap<String, String>();
		for (final String attributeName : CrmNotificationAttributes.CRM_NOTIFICATION_STRING_ATTRIBUTES) {
			final String value = attributes.getValue(attributeName);
			if (TextUtils.isEmpty(value)) {
				TwLog.i(getClass(), "No value received for CRM notification attribute: " + attributeName);
				continue;
			}
			notifications.put(attributeName, value);
		}
		return notifications;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	public void setErrorCode (final int responseCode) {
		mErrorCode = responseCode;
	}

	public int getGuideVersion() {
		return mGuideVersion;
	}
	
	public int getUpSellIntentLocationId() {
		return mUpsellIntentLocationId;
	}
	
	public String getUpSellIntentUserEmail() {
		return mUpSellIntentUserEmail;
	}
	
	public String getUpSellIntentUserIdentityProviderName() {
		return mUpSellIntentUserIdentityProviderName;
	}

	public String getUpSellIntentSupportedLanguagesMessage() {
		return mUpSellIntentSupportedLanguagesMessage;
	}
	
	public List<String> getSkobblerAvailableVersions() {
		return mSkobblerAvailableVersions;
	}

	public List<AdNetwork> getAdNetworkFree() {
		return mAdNetworkFree;
	}
	
	public List<AdNetwork> getAdNetworkPaid() {
		return mAdNetworkPaid;
	}
	
	/**
	 * Collections.emptyMap is immutable, so callers must not write to the result when no config
	 * element was parsed.
	 */
	public Map<String, Integer> getCrmNotificationInts() {
		return mCrmNotificationInts != null ? mCrmNotificationInts : Collections.<String, Integer>emptyMap();
	}
	
	public Map<String, String> getCrmNotificationStrings() {
		return mCrmNotificationStrings != null ? mCrmNotificationStrings : Collections.<String, String>emptyMap();
	}

	public boolean isEnhancedRatingEnabled() {
		return mEnhancedRatingEnabled;
	}

	public String getExchangeRatesFromEURcsv() {
		return mExchangeRatesFromEURcsv;
	}
	
	public long getSessionCheckHoldoffSeconds() {
		return mSessionCheckHoldoffSeconds;
	}
	
	public long getGetMobileSalesHoldoffSeconds() {
		return mGetMobileSalesHoldoffSeconds;
	}
	
	/**
	 * A null input returns null, not an empty list. Otherwise the value is split on ',', each part
	 * is trimmed and looked up with AdNetwork.fromName, and names for which it throws
	 * IllegalArgumentException are logged and skipped, so the list keeps the order of the valid
	 * names.
	 */
	private static List<AdNetwork> parseAdNetworks (final String adNetworks) {
		if (adNetworks == null) {
			return null;
		}
		final String[] split = adNetworks.split(",");
		final ArrayList<AdNetwork> result = new ArrayList<AdNetwork>();
		for (final String string : split) {
			try {
				result.add(AdNetwork.fromName(string.trim()));
			} catch (final IllegalArgumentException e) {
				TwLog.e(ServerConfigResponse.class, "illegal adNetwork parameter sent from server config!");
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	public SetUpsellIntentRequest.UpsellIntentType getUpsellIntentType() {
		return mUpsellIntentType;
	}
	
	public String getBlogUrl() {
		return mBlogUrl;
	}

	
	public boolean isFlightBookingEnabled() {
		return mFlightBookingEnabled;
	}
	
	/**
	 * Falls back to an immutable empty set before the config element is parsed.
	 */
	public Set<Integer> getFlightBookingLocationBlacklist() {
		return mFlightBookingLocationBlacklist != null ? mFlightBookingLocationBlacklist : Collections.<Integer> emptySet();
	}
	
	public boolean shouldOpenHelpAsEmail() {
		return mOpenHelpAsEmail;
	}
	
	/**
	 * The live maps and sets are handed out, not copies, so a caller's changes alter this
	 * response's data.
	 */
	public Map<String, String> getAbTestEntries() {
		return mAbTestEntries;
	}
	
	public Set<Integer> getChapterIdBlacklist() {
		return mChapterIdBlacklist;
	}
	
	public Map<Integer/*publisherId*/, Set<Integer/*authorId*/>> getPublisherIdToAuthorIds() {
		return publisherIdToAuthorIds;
	}

	/**
	 * Null until a config element is parsed; after that it is always a map, possibly empty.
	 */
	public Map<String, String> getStringTransliterations() {
		return stringTransliterations;
	}

	public Map<String, Set<String>> getGoogleSignInClientIds() {
		return googleSignInClientIds;
	}

	public String getInstagramUrl() {
		return mInstagramUrl;
	}

	public long getBackgroundLocationDistance() {
		return backgroundLocationDistance;
	}

	public long getBackgroundLocationTime() {
		return backgroundLocationTime;
	}
}
