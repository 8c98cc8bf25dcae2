/*
 * Parses a mobile-sales XML reply into two lists, one of guide sales and one of package sales,
 * plus the server timestamp from the root element. The language is taken from the request when the
 * response is built and is stamped onto every parsed entry. A fresh SAX handler tracks whether a
 * "guides" or "packages" container was opened last, and sends each "list" element to the matching
 * static parser. Callers read the lists and the timestamp through the getters once parsing has
 * run.
 */
package com.garsavex.network.api;

import com.garsavex.guide.GuideMobileSale;
import com.garsavex.guide.PackageMobileSale;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetMobileSalesResponse extends XMLResponse {
	/**
	 * Read from the "timestamp" attribute of the root "response" element, with 0 passed as the
	 * default; it stays 0 if that element is never seen.
	 */
	private long mRequestTimestampSeconds;
	private Language mLanguage;
	private final List<GuideMobileSale> mGuideMobileSales;
	private final List<PackageMobileSale> mPackageMobileSales;
	
	protected GetMobileSalesResponse(GetMobileSalesRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
		
		// Captured once here, so the parse callbacks can tag each sale without going back to the
		// request.
		this.mLanguage = request.getLanguage();
		this.mGuideMobileSales = new ArrayList<GuideMobileSale>();
		this.mPackageMobileSales = new ArrayList<PackageMobileSale>();
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			// Only one flag is set at a time, because opening either container clears the other.
			// Neither flag is cleared when its container closes, so the container opened last
			// decides where any later "list" goes.
			private boolean mIsInGuides, mIsInPackages;
			
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
				switch (localName) {
				case "response":
					GetMobileSalesResponse.this.mRequestTimestampSeconds = parseLong(attributes.getValue("timestamp"), 0);
					break;
				case "guides":
					mIsInGuides = true;
					mIsInPackages = false;
					break;
				case "packages":
					mIsInPackages = true;
					mIsInGuides = false;
					break;
				// A "list" seen before either container has opened sets neither flag, so it is
				// skipped.
				case "list":
					if (mIsInGuides) {
						GetMobileSalesResponse.this.mGuideMobileSales.add(parseGuideMobileSale(attributes, GetMobileSalesResponse.this.mLanguage));
					} else if (mIsInPackages) {
						GetMobileSalesResponse.this.mPackageMobileSales.add(parsePackageMobileSale(attributes, GetMobileSalesResponse.this.mLanguage));
					}
					break;
				}
			}
		};
	}
	
	/**
	 * Missing numeric attributes fall back to 0. The location type is resolved by passing the
	 * parsed "location_type_id" to LocationTypeLabel.fromId.
	 */
	private static GuideMobileSale parseGuideMobileSale(Attributes attributes, Language language) {
		return new GuideMobileSale(parseInt(attributes.getValue("guide_id"), 0),
				LocationTypeLabel.fromId(parseInt(attributes.getValue("location_type_id"), 0)), language,
				attributes.getValue("name"), parseLong(attributes.getValue("linked_user_id"), 0),
				attributes.getValue("linked_user_email"), parseLong(attributes.getValue("mobile_sale_id"), 0));
	}
	
	/**
	 * "uses_left" defaults to -1 rather than 0, so a reply without a count can be told apart from
	 * a count of zero uses left.
	 */
	private static PackageMobileSale parsePackageMobileSale(Attributes attributes, Language language) {
		return new PackageMobileSale(attributes.getValue("name"), parseInt(attributes.getValue("coupon_id"), 0),
				parseLong(attributes.getValue("mobile_sale_id"), 0), language,
				parseLong(attributes.getValue("linked_user_id"), 0), attributes.getValue("linked_user_email"),
				attributes.getValue("notification"), parseInt(attributes.getValue("uses_left"), -1));
	}
	
	/**
	 * Returns the field itself, so any change the caller makes to the list changes this response's
	 * data.
	 */
	public List<GuideMobileSale> getGuideMobileSales() {
		return this.mGuideMobileSales;
	}
	
	public List<PackageMobileSale> getPackageMobileSales() {
		return this.mPackageMobileSales;
	}
	
	public long getRequestTimestampSeconds() {
		return this.mRequestTimestampSeconds;
	}
}
