/*
 * Parses a map blueprint XML reply with a SAX handler. Each map element adds its url to an ordered
 * list and adds its file name without the extension to a set of package names. The meta element
 * supplies the meta url and a version string cut from its file name. The collections build up in
 * fields during parsing and are copied into the blueprint only at endDocument, so getMapBlueprint
 * returns complete data only after parsing has finished.
 */
package com.garsavex.network.api;

import com.garsavex.models.SkobblerMapBlueprint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Response for a SkobblerMapBlueprintRequest.
 */
public class SkobblerMapBlueprintResponse extends XMLResponse {

    /*-********************************************
     *                 Constants                  *
     **********************************************/

    private static final String ELEMENT_MAP = "map";
    private static final String ELEMENT_META = "meta";
    private static final String ATTRIBUTE_URL = "url";
    /**
     * String.split takes a regular expression, so the dot is escaped to match a literal period.
     */
    private static final String FILE_EXTENSION_DELIMITER = "\\.";
    private static final String URL_SEGMENT_DELIMITER = "/";
    private static final String META_VERSION_NUMBER_DELIMITER = "-";

    /*-********************************************
     *                 Members                    *
     **********************************************/

    private SkobblerMapBlueprint mMapBlueprint = new SkobblerMapBlueprint();
    /**
     * Holds every map url in document order, duplicates included.
     */
    private List<String> mMapUrls = new ArrayList<String>();
    /**
     * Because this is a set, a package name that appears in two urls is stored once.
     */
    private Set<String> mMapPackageNames = new HashSet<String>();

    /*-********************************************
     *               Constructors                 *
     **********************************************/

    protected SkobblerMapBlueprintResponse(final APIRequest<SkobblerMapBlueprintResponse> request, final HttpResponse response,
                                                final Exception exception) {
        super(request, response, exception);
    }

    /*-********************************************
     *            Implemented Methods             *
     **********************************************/

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                if (ELEMENT_MAP.equals(localName)) {
                    // The url attribute must be present on every map element, since its value is
                    // split directly.
                    final String[] urlSegments = attributes.getValue(ATTRIBUTE_URL).split(URL_SEGMENT_DELIMITER);

                    // For a url ending in /files/region.zip, the last path segment is region.zip,
                    // and the text before its first dot, region, becomes the package name.
                    final String mapPackageName = urlSegments[urlSegments.length - 1].split(FILE_EXTENSION_DELIMITER)[0];
                    mMapUrls.add(attributes.getValue(ATTRIBUTE_URL));
                    mMapPackageNames.add(mapPackageName);
                }
                else if (ELEMENT_META.equals(localName)) {
                    // The full meta url is stored unchanged, and only its version part is derived
                    // below.
                    final String metaUrl = attributes.getValue(ATTRIBUTE_URL);
                    mMapBlueprint.setMetaUrl(metaUrl);

                    final String[] urlSegments = metaUrl.split(URL_SEGMENT_DELIMITER);
                    // For a file named meta-123.xml, the text after the first hyphen is 123.xml
                    // and the part before its dot is 123. The file name must contain a hyphen, and
                    // for a-b-c.xml only b is kept.
                    final String metaVersionString = urlSegments[urlSegments.length - 1]
                            .split(META_VERSION_NUMBER_DELIMITER)[1].split(FILE_EXTENSION_DELIMITER)[0];
                    mMapBlueprint.setMetaVersionString(metaVersionString);
                }
            }

            @Override
            public void endDocument() throws SAXException {
                // The collections are handed over only once the whole document has been read. The
                // set becomes a new list in hash order, not document order.
                mMapBlueprint.setMapFileUrls(mMapUrls);
                mMapBlueprint.setMapPackageNames(new ArrayList<String>(mMapPackageNames));
                super.endDocument();
            }

        };
    }

    /*-********************************************
    *                 Properties                 *
    **********************************************/

    public SkobblerMapBlueprint getMapBlueprint() {
        return mMapBlueprint;
    }
}
