package com.garsavex.network;

import com.garsavex.helpers.TwLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Outcome of a request: the HTTP response (null when the request could not be sent) and the
 * exception of the transport or of parsing.
 */
public abstract class Response {

    private static final String ENCODING_GZIP = "gzip";

    private final Request mRequest;
    private final HttpResponse mHttpResponse;
    private Exception mException;
    private InputStream mStream;

    protected Response(Request request, HttpResponse httpResponse, Exception exception) {
        mRequest = request;
        mHttpResponse = httpResponse;
        mException = exception;
    }

    /** Reads the body, if any, into this response's fields. */
    public abstract void parse();

    public Request getRequest() {
        return mRequest;
    }

    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    public Exception getException() {
        return mException;
    }

    /** Records a failure found after the transport, e.g. while parsing the body. */
    protected void setException(Exception exception) {
        mException = exception;
    }

    /** @return the HTTP status code, or 0 without a response. */
    public int getHttpStatusCode() {
        return mHttpResponse != null && mHttpResponse.getStatusLine() != null ? mHttpResponse.getStatusLine().getStatusCode() : 0;
    }

    public boolean isHttpStatusOk() {
        return getHttpStatusCode() == HttpURLConnection.HTTP_OK;
    }

    /** @return true when the transport failed or the status is not 200. */
    public boolean requestFailed() {
        return mException != null || !isHttpStatusOk();
    }

    /**
     * @return the body, inflated when the server sent it gzip encoded. Never null: without a body
     * the stream is empty. Every call returns the same stream.
     */
    public synchronized InputStream getStream() {
        if (mStream == null) {
            mStream = openStream();
        }
        return mStream;
    }

    private InputStream openStream() {
        HttpEntity entity = mHttpResponse != null ? mHttpResponse.getEntity() : null;
        if (entity == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        try {
            InputStream content = entity.getContent();
            if (content == null) {
                return new ByteArrayInputStream(new byte[0]);
            }
            return isGzipEncoded() ? new GZIPInputStream(content) : content;
        } catch (IOException e) {
            TwLog.e(getClass(), "Could not open the response body", e);
            if (mException == null) {
                mException = e;
            }
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    private boolean isGzipEncoded() {
        HttpEntity entity = mHttpResponse.getEntity();
        Header encoding = entity != null ? entity.getContentEncoding() : null;
        if (encoding == null) {
            encoding = mHttpResponse.getFirstHeader("Content-Encoding");
        }
        return encoding != null && encoding.getValue() != null && encoding.getValue().toLowerCase().contains(ENCODING_GZIP);
    }

    /**
     * @return the length of the body in bytes as the server sent it, or -1 when unknown (also for
     * a gzip encoded body, whose inflated length differs); 0 without a body.
     */
    public long getContentLength() {
        HttpEntity entity = mHttpResponse != null ? mHttpResponse.getEntity() : null;
        if (entity == null) {
            return 0;
        }
        return isGzipEncoded() ? -1 : entity.getContentLength();
    }

    /**
     * Reads what is left of the body into memory, so that it can be read later on another thread
     * while the connection goes back to the pool at once.
     */
    synchronized void bufferContent() {
        HttpEntity entity = mHttpResponse != null ? mHttpResponse.getEntity() : null;
        if (entity == null) {
            return;
        }
        if (mStream != null) {
            // Already read (e.g. by parse): only release the connection.
            release();
            return;
        }
        try {
            mHttpResponse.setEntity(new BufferedHttpEntity(entity));
        } catch (IOException e) {
            TwLog.e(getClass(), "Could not read the response body", e);
            if (mException == null) {
                mException = e;
            }
            release();
        }
    }

    /** Discards what is left of the body and gives the connection back to the pool. */
    public synchronized void release() {
        try {
            if (mStream != null) {
                mStream.close();
            } else if (mHttpResponse != null) {
                EntityUtils.consume(mHttpResponse.getEntity());
            }
        } catch (IOException e) {
            TwLog.w(getClass(), "Could not release the response: " + e);
        }
    }

    @Override
    public String toString() {
        return "Response{" +
                "request=" + mRequest +
                ", httpStatusCode=" + getHttpStatusCode() +
                ", exception=" + mException +
                '}';
    }
}
