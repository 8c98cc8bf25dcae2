/*
 * Parses the image-info XML reply and keeps only the author attribute of location_image elements;
 * every element first goes through the base handler.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetImageInfoResponse extends XMLResponse {
    private String mAuthor;

    protected GetImageInfoResponse(GetImageInfoRequest request, HttpResponse response, Exception e) {
        super(request, response, e);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new XMLResponse.SAXContentHandler() {
            @Override
            protected void doStartElement(final String uri,
                    final String localName, final String qName,
                    final Attributes attributes) throws SAXException {
                // Base handling runs first for every element, before the author is picked out.
                super.doStartElement(uri, localName, qName, attributes);
                int index = -1;
                // The name's hash picks a case and the equals check confirms it, since different
                // names can share a hash. Unmatched names leave index at -1, and nothing is read.
                switch (localName.hashCode()) {
                case 129716305:
                    if (localName.equals("location_image")) {
                        index = 0;
                    }
                    break;
                default:
                    index = -1;
                }
                switch (index) {
                case 0:
                    // Each location_image element overwrites the author, so with several the last
                    // one wins; a missing attribute yields null.
                    mAuthor = attributes.getValue("author");
                    break;
                }
            }
        };
    }

    /**
     * Null until a location_image element carrying an author has been parsed.
     */
    public String getAuthor() {
        return mAuthor;
    }
}
