/*
 * Requests an image from an external url. The url goes into a query parameter, and the optional
 * format's URL part becomes the object id. An optional last transfer time adds an
 * If-Modified-Since header. The built URL is logged, compression is turned off and the protocol is
 * forced to http.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.http.HttpResponse;

public class ExtImageRequest extends APIRequest<ImageResponse> {
    private static final long serialVersionUID = 1010053601641012956L;
    
    public ExtImageRequest(Context context, String url, ImageFormat format) {
        super(context);
        
        StringBuilder objectIdBuilder = new StringBuilder();
        // With a null format the builder stays empty, so the object id is set to an empty string.
        if (format != null) {
            objectIdBuilder.append(format.getUrlPart());
        }
        
        addQueryParams("url", url);
        
        setObjectId(objectIdBuilder.toString());
    }
    
    public ExtImageRequest(Context context, String url, ImageFormat format, long lastTransferTime) {
        this(context, url, format);
        
        // lastTransferTime is taken as milliseconds since the epoch, as java.util.Date expects.
        addIfModifiedSinceHeader(new Date(lastTransferTime));
    }
    
    @Override
    public String build() throws MalformedURLException {
        String url = super.build();
        // Logs at info level on every call, since this override wraps each URL construction.
        TwLog.i(getClass(), "Preparing image request: " + url);
        return url;
    }
    
    @Override
    public ImageResponse buildResponse(HttpResponse response, Exception exception) {
        return new ImageResponse(this, response, exception);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_ext_img;
    }
    
    // External images are requested without compression
    @Override
    public boolean supportCompression() {
        return false;
    }
    
    @Override
    public String getOverrideProtocol() {
        return "http";
    }
}
