/*
 * Parses a server XML listing of downloadable location maps into LocationMapEntry objects and
 * records which locations belong to the requesting guide. The SAX handler fills mEntries, one
 * entry per "list" element. When the document ends, it writes one guide-to-location mapping row
 * per entry in a single database transaction and then hands off to the base handler. getEntries
 * then passes the list to the caller, so it must be called after parsing finishes, and only once.
 */
package com.garsavex.network.api;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AvailableMapsResponse extends XMLResponse {
	private static final String ELEMENT_MAP_ENTRY = "list";

	private static final String ATTRIBUTE_LOCATION_ID = "location_id";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_MAP_FILE_SIZE = "map_file_size";
	private static final String ATTRIBUTE_MAX_LONGITUDE = "long_max";
	private static final String ATTRIBUTE_MIN_LONGITUDE = "long_min";
	private static final String ATTRIBUTE_MAX_LATITUDE = "lat_max";
	private static final String ATTRIBUTE_MIN_LATITUDE = "lat_min";
	private static final String ATTRIBUTE_MAP_LAST_GENERATED = "map_last_generated";

	/**
	 * Guide id taken from the request at construction; the end-of-document step stamps it on every
	 * mapping row it creates.
	 */
	private int mGuideId;

	private List<LocationMapEntry> mEntries = new ArrayList<LocationMapEntry>();

	protected AvailableMapsResponse(final AvailableMapsRequest request,
			final HttpResponse httpResponse, final Exception ex) {
		super(request, httpResponse, ex);

		mGuideId = request.getGuideId();
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(final String namespaceURI,
					final String localName, final String qName, final Attributes atts)
					throws SAXException {
				// Check for the names of the interesting XML elements
				if (ELEMENT_MAP_ENTRY.equals(localName)) {
					// Any attribute that is absent is read through parseInt/parseDouble/parseLong
					// with 0 as the fallback value, so the entry gets zeros rather than the parse
					// failing.
					LocationMapEntry entry = new LocationMapEntry();

					entry.setLocationId(parseInt(
							atts.getValue(ATTRIBUTE_LOCATION_ID), 0));

					entry.setName(atts.getValue(ATTRIBUTE_NAME));
					// The size attribute is multiplied by 1024 before it is stored, so
					// map_file_size="2048" becomes 2097152.
					entry.setFileSize(parseInt(
							atts.getValue(ATTRIBUTE_MAP_FILE_SIZE), 0) * 1024);

					entry.setMaxLongitude(parseDouble(
							atts.getValue(ATTRIBUTE_MAX_LONGITUDE), 0));
					entry.setMinLongitude(parseDouble(
							atts.getValue(ATTRIBUTE_MIN_LONGITUDE), 0));

					entry.setMaxLatitude(parseDouble(
							atts.getValue(ATTRIBUTE_MAX_LATITUDE), 0));
					entry.setMinLatitude(parseDouble(
							atts.getValue(ATTRIBUTE_MIN_LATITUDE), 0));

					// The server sends seconds, the entry stores milliseconds
					entry.setLastGenerated(parseLong(
							atts.getValue(ATTRIBUTE_MAP_LAST_GENERATED), 0) * 1000L);

					// Entries are kept in document order and duplicates are not checked, so a
					// location listed twice yields two entries and two mapping rows.
					mEntries.add(entry);
				}
			}

			@Override
			public void endDocument() throws SAXException {
				// With no entries the database is not touched at all.
				if (!mEntries.isEmpty()) {
					final DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);

					try {
						// Wrapping the inserts in a transaction, where the helper supports one,
						// lets the whole batch of create calls commit together.
						helper.doInTransactionIfSupported(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								for (LocationMapEntry entry : mEntries) {
									LocationMapGuideMapping mapping = new LocationMapGuideMapping();
									mapping.setGuideId(mGuideId);
									mapping.setLocationId(entry.getLocationId());
									helper.getLocationMapGuideMappingDao().create(mapping);
								}
								return null;
							}
						});
					} catch (Exception e) {
						// A database failure is only logged; parsing still completes, and the
						// parsed entries stay available from getEntries.
						TwLog.w(getClass(), "Failed to connect to database!", e);
					}
				}

				super.endDocument();
			}
		};
	}

	/**
	 * Hands the parsed list to the caller and clears the field, so a second call returns null.
	 */
	public List<LocationMapEntry> getEntries() {
		List<LocationMapEntry> entries = mEntries;
		mEntries = null;
		return entries;
	}
}
