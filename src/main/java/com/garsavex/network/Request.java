package com.garsavex.network;

import android.net.Uri;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base of every request: a base URL, query parameters and headers. By default it is sent as a GET
 * of {@link #build()}; subclasses with a body override {@link #buildMethod()}.
 */
public abstract class Request<T extends Response> implements Serializable {

    private static final long serialVersionUID = -3581723497017455730L;
    private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String RFC_1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    private final URL mUrl;
    /** Insertion order is kept; adding a key again replaces its value. */
    private final LinkedHashMap<String, String> mQueryParams = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String> mHeaders = new LinkedHashMap<String, String>();
    private int mRetryCount;
    private volatile boolean mCancelled;

    public Request(String url) throws MalformedURLException {
        this(new URL(url));
    }

    public Request(URL url) {
        mUrl = url;
    }

    /**
     * Adds a query parameter, sent as {@link String#valueOf(Object)}. A key added again replaces
     * the earlier value and keeps its place.
     */
    public void addQueryParams(String key, Object value) {
        mQueryParams.put(key, String.valueOf(value));
    }

    public Map<String, String> getQueryParams() {
        return Collections.unmodifiableMap(mQueryParams);
    }

    protected void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * Makes the request conditional: the server answers 304 when the resource has not changed
     * since the given date.
     */
    protected void addIfModifiedSinceHeader(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(RFC_1123_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        addHeader(HEADER_IF_MODIFIED_SINCE, format.format(date));
    }

    /** Copies the collected headers onto the given method. */
    protected void setHeaders(HttpUriRequest method) {
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            method.setHeader(header.getKey(), header.getValue());
        }
    }

    /** @return the full URL of this request, query included. */
    public String build() throws MalformedURLException {
        return build("");
    }

    /**
     * @return the base URL followed by the given path and the query parameters. A protocol given
     * by {@link #getOverrideProtocol()} replaces the base URL's, unless the base URL names its own
     * port, which belongs to its own protocol.
     */
    protected String build(String path) throws MalformedURLException {
        StringBuilder url = new StringBuilder();
        String overrideProtocol = getOverrideProtocol();
        url.append(overrideProtocol != null && mUrl.getPort() == -1 ? overrideProtocol : mUrl.getProtocol());
        url.append("://").append(mUrl.getAuthority());

        String basePath = mUrl.getPath() != null ? mUrl.getPath() : "";
        if (basePath.endsWith("/") && path != null && path.startsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        url.append(basePath);
        if (path != null) {
            url.append(path);
        }

        char separator = '?';
        String baseQuery = mUrl.getQuery();
        if (baseQuery != null && !baseQuery.isEmpty()) {
            url.append(separator).append(baseQuery);
            separator = '&';
        }
        for (Map.Entry<String, String> param : mQueryParams.entrySet()) {
            url.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
            separator = '&';
        }

        String result = url.toString();
        // Throws MalformedURLException for a URL that cannot be sent.
        new URL(result);
        return result;
    }

    /** @return a protocol that replaces the base URL's (e.g. "https"), or null to keep it. */
    protected String getOverrideProtocol() {
        return null;
    }

    /** @return the HTTP method to send; a GET of {@link #build()} with the headers by default. */
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        HttpGet method = new HttpGet(build());
        setHeaders(method);
        return method;
    }

    /**
     * Wraps the outcome of this request. Called with a null response and the exception when the
     * request could not be sent.
     */
    public abstract T buildResponse(HttpResponse httpResponse, Exception exception);

    public int getRetryCount() {
        return mRetryCount;
    }

    public void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void cancel() {
        mCancelled = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{url=" + mUrl + ", queryParams=" + mQueryParams + "}";
    }
}
