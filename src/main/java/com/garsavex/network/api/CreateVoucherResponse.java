/*
 * Reads the result of a voucher-creation call. The SAX handler takes the preview link and the
 * voucher id from the response element. The preview flag is copied from the request when the
 * response is constructed, so it is known even before parsing.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CreateVoucherResponse extends XMLResponse {
    
    private String mPreviewUrl;
    private long mVoucherId;
    
    private final boolean mPreview;
    
    protected CreateVoucherResponse(CreateVoucherRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
        
        // Copied here so callers can tell a preview reply from a real one without keeping the
        // request.
        mPreview = request.isPreview();
    }
    
    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // Runs the base handler's start-tag processing for every element before the
                // response-specific reading below.
                super.doStartElement(uri, localName, qName, attributes);
                
                if ( !"response".equals(localName)) {
                    return;
                }
                
                mPreviewUrl = attributes.getValue("preview_link");
                // preview_link stays null when absent; for voucher_id, 0 is the default passed to
                // parseLong.
                mVoucherId = XMLResponse.parseLong(attributes.getValue("voucher_id"), 0);
            }
        };
    }
    
    /**
     * @return Whether this was a preview request
     */
    public boolean isPreview() {
        return mPreview;
    }
    
    /**
     * @return The voucher's id
     */
    public long getVoucherId() {
        return mVoucherId;
    }
    
    /**
     * @return The voucher's preview URL
     */
    public String getPreviewUrl() {
        return mPreviewUrl;
    }
}
