package com.garsavex.network;

/**
 * Callbacks of an asynchronous request. For one request they come in this order: onStart, then
 * either onCancel, or onError (only on failure) followed by onFinish.
 */
public interface ConnectionListener<T extends Response> {

    void onStart(Request<T> request);

    void onCancel(Request<T> request);

    void onFinish(Request<T> request, T response);

    void onError(Request<T> request, Exception exception);
}
