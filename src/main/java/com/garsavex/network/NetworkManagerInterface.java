package com.garsavex.network;

import java.util.concurrent.Future;

/**
 * Runs requests, synchronously or on a thread pool, and reports the connectivity status.
 */
public interface NetworkManagerInterface {

    enum Status {
        /** A network is active and requests get through. */
        CONNECTED,
        /** No network is active. */
        NOT_CONNECTED
    }

    /** Sends the request on the calling thread. @return the response, or null if cancelled. */
    <T extends Response> T execute(Request<T> request);

    /** @return an id for the request, which runs on the pool. */
    <T extends Response> int executeAsync(Request<T> request, ConnectionListener<T> listener);

    <T extends Response> Future<?> executeAsyncWithFuture(Request<T> request, ConnectionListener<T> listener);

    void cancel(Request<?> request);

    Status getStatus();

    boolean isActiveNetworkConnected();
}
