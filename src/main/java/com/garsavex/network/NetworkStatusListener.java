package com.garsavex.network;

/**
 * Told when the connectivity status of the device changes. May be called off the main thread.
 */
public interface NetworkStatusListener {

    void onStatusChanged(NetworkManagerInterface.Status status);
}
