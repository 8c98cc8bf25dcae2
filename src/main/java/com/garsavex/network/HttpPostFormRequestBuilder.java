package com.garsavex.network;

import android.net.Uri;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Collects form parameters and headers, then produces a single HttpPost with a url-encoded UTF-8
 * body.
 */
public class HttpPostFormRequestBuilder {
    HttpPost mPost;
    List<NameValuePair> mParams;
    List<NameValuePair> mHeaders;
    
    public HttpPostFormRequestBuilder(String requestUri) {
        mPost = new HttpPost(requestUri);
        mParams = new ArrayList<NameValuePair>();
        mHeaders = new ArrayList<NameValuePair>();
        
        // Added first, so this header precedes any added through addHeader.
        mHeaders.add(new NameValuePair("Content-Type", "application/x-www-form-urlencoded"));
    }
    
    /**
     * Adds parameters to the form that is submitted. The name and value exclusively
     * get url encoded using {@link android.net.Uri#encode(String)}, thus not important
     * chars will be encoded properly. Parameters will be available in the order they
     * were added.
     * 
     * Do not add anything already encoded to assure proper results.
     * 
     * @param name The key or name of the value. Value will be converted to string using {@link String#valueOf(Object)}. 
     * @param value The value to add. Value will be converted to string using {@link String#valueOf(Object)}.
     * @return self
     */
    public HttpPostFormRequestBuilder addParameter(String name, Object value) {
        // A null value is sent as the text "null". For example, ("a", "x y") then ("n", 5) give
        // the body "a=x%20y&n=5".
        mParams.add(new NameValuePair(Uri.encode(name), Uri.encode(String.valueOf(value))));
        return this;
    }
    
    /**
     * Adds a header value to the request.
     *
     * @param name The key or name of the value. Value will be converted to string using {@link String#valueOf(Object)}. 
     * @param value The value to add. Value will be converted to string using {@link String#valueOf(Object)}.
     * @return self
     */
    public HttpPostFormRequestBuilder addHeader(String name, String value) {
        // Header names and values are sent as given, without percent-encoding.
        mHeaders.add(new NameValuePair(name, String.valueOf(value)));
        return this;
    }
    
    /**
     * Builds the http post object, ready to be used in {@link org.apache.http.client.HttpClient#execute(org.apache.http.client.methods.HttpUriRequest)}
     * @return the prepared request.
     */
    public HttpPost build() {
        // add headers
        for(NameValuePair param : mHeaders) {
            // Each call adds all collected headers again to the same HttpPost and replaces its
            // entity, so call build once per builder.
            mPost.addHeader(param.getName(), param.getValue());
        }
        
        StringBuilder builder = new StringBuilder();
        int i = 0;
        int size = mParams.size();
        
        for(i = 0; i < size; i++) {
            NameValuePair param = mParams.get(i);
            
            // Parameters are joined with '&' in insertion order. With no parameters the body is
            // empty.
            if(i > 0) {
                builder.append('&');
            }
            
            builder.append(param.getName());
            builder.append('=');
            builder.append(param.getValue());
        }
        
        try {
            mPost.setEntity(new StringEntity(builder.toString(), "UTF-8"));
        } catch (UnsupportedCharsetException e) {
            // UTF-8 is a charset every Java runtime must support, so this is not expected in
            // practice.
            throw new IllegalStateException("Could not add entity to request!", e);
        }
        
        return mPost;
    }
    
}
