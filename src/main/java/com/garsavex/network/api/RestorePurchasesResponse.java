/*
 * Parses the XML reply to a restore-purchases request into two lists, one of restored guides and
 * one of restored packages. A SAX handler tracks whether it is inside a guides or a packages
 * section. It turns each list element's attributes into a purchase object in the request's
 * language, and the getters then expose the filled lists.
 */
package com.garsavex.network.api;

import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RestorePurchasesResponse extends XMLResponse {

	private final Language mLanguage;
	private final List<GuideRestoredPurchase> mGuideRestoredPurchases;
	private final List<PackageRestoredPurchase> mPackageRestoredPurchases;
	
	protected RestorePurchasesResponse(RestorePurchasesRequest request,
			HttpResponse response, Exception parsingException) {
		
		super(request, response, parsingException);
		
		mLanguage = request.getLanguage();
		
		mGuideRestoredPurchases = new ArrayList<GuideRestoredPurchase>();
		mPackageRestoredPurchases = new ArrayList<PackageRestoredPurchase>();
	}
	
	@Override
	protected SAXContentHandler newContentHandler() {
		
		return new SAXContentHandler() {

			// At most one of these flags is true; only start elements change them, so the section
			// opened most recently decides where a list entry goes.
			private boolean mIsInGuides;
			private boolean mIsInPackages;
			
			@Override
			protected void doStartElement(final String uri, final String localName, final String qName,
					final Attributes attributes) throws SAXException {
				
				super.doStartElement(uri, localName, qName, attributes);
				
				switch (localName) {
					case "guides":
						mIsInGuides = true;
						mIsInPackages = false;
						break;
					case "packages":
						mIsInPackages = true;
						mIsInGuides = false;
						break;
					// A list element seen before any guides or packages section is ignored.
					case "list":
						if (mIsInGuides) {
							
							mGuideRestoredPurchases.add(parseGuideRestoredPurchase(attributes, mLanguage));
						} else if (mIsInPackages) {
							
							mPackageRestoredPurchases.add(parsePackageRestoredPurchase(attributes, mLanguage));
						}
						break;
				}
			}
		};
	}

	private PackageRestoredPurchase parsePackageRestoredPurchase(Attributes a,
			Language language) {
		
		// The timestamp is in seconds. A value of 0, which is also the fallback passed in, yields
		// a null date, while 1500000000 becomes a Date at 1500000000000 ms.
		final long timestamp = parseLong(a.getValue("timestamp"), 0);
		return new PackageRestoredPurchase(language, a.getValue("name"),
				parseLong(a.getValue("linked_user_id"), 0), a.getValue("linked_user_email"),
				parseLong(a.getValue("mobile_sale_id"), 0), timestamp == 0 ? null : new Date(timestamp * 1000));
	}

	private GuideRestoredPurchase parseGuideRestoredPurchase(Attributes a, Language language) {
		
		final long timestamp = parseLong(a.getValue("timestamp"), 0);
		// The location type id falls back to 0 before LocationTypeLabel.fromId maps it, and the
		// other numeric ids fall back to 0 the same way.
		return new GuideRestoredPurchase(parseInt(a.getValue("guide_id"), 0), language,
				LocationTypeLabel.fromId(parseInt(a.getValue("location_type_id"), 0)),
				a.getValue("name"), parseLong(a.getValue("linked_user_id"), 0), a.getValue("linked_user_email"),
				parseLong(a.getValue("mobile_sale_id"), 0), timestamp == 0 ? null : new Date(timestamp * 1000));
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public List<GuideRestoredPurchase> getGuideRestoredPurchases() {
		
		return mGuideRestoredPurchases;
	}

	public List<PackageRestoredPurchase> getPackageRestoredPurchases() {
		
		return mPackageRestoredPurchases;
	}
}
