package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetContentSourceInfoResponse extends XMLResponse {
    /**
     * Start empty and keep that value if no response element is parsed.
     */
    private String title = "";
    private String description = "";
    
    protected GetContentSourceInfoResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }
    
    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                switch (localName) {
                    case "response":
                        // Both values come from XMLResponse.parseString, so whatever it returns
                        // for a missing attribute replaces the empty defaults.
                        description = XMLResponse.parseString("description", attributes);
                        title = XMLResponse.parseString("title", attributes);
                        break;
                    default:
                        break;
                }
            }
        };
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getDescription() {
        return description;
    }
}
