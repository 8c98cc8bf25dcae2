package com.garsavex.network;

/**
 * Sends requests over a transport and keeps the session between them.
 */
public interface RequestHandler {

    /**
     * Sends the request on the calling thread and reports to the listener, if any.
     *
     * @param listenerThreadId id of the thread the listener delivers its callbacks on
     * @return the parsed response, or null when the request was cancelled
     */
    <T extends Response, U extends Request<T>> T execute(U request, ConnectionListener<T> listener, int listenerThreadId);

    /** Forgets the session (its cookies). */
    void clearSession();

    String getUserAgentString();
}
