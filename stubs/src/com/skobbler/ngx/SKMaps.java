// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The library state: initialised or not, the connectivity mode and the storage paths for map
 * packages (the folder given as maps path at initialisation, or one added through
 * {@link SKStorageManager} and switched to).
 */
public class SKMaps {
    private static final SKMaps INSTANCE = new SKMaps();

    public enum SKDistanceUnitType { DISTANCE_UNIT_KILOMETER_METERS, DISTANCE_UNIT_MILES_FEET }

    public enum SKLanguage { LANGUAGE_EN, LANGUAGE_DE, LANGUAGE_FR, LANGUAGE_IT, LANGUAGE_ES }

    private boolean initialized;
    private String apiKey;
    private byte connectivityMode = 1;
    private SKMapsInitSettings settings;
    final List<String> storagePaths = new ArrayList<>();
    private String currentMapsPath;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isSKMapsInitialized() {
        return initialized;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Takes the settings and reports success to the listener on the main thread. */
    public void initializeSKMaps(Context context, final SKMapsInitializationListener listener, SKMapsInitSettings settings) {
        synchronized (this) {
            this.settings = settings;
            currentMapsPath = settings != null ? settings.mapsPath : null;
            if (currentMapsPath != null) {
                new File(currentMapsPath).mkdirs();
            }
            initialized = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLibraryInitialized(true);
                }
            }
        });
    }

    public synchronized void destroySKMaps() {
        initialized = false;
    }

    public synchronized void finalizeLibrary() {
        initialized = false;
        settings = null;
        currentMapsPath = null;
        storagePaths.clear();
    }

    /** 1 = online, 2 = offline. */
    public void setConnectivityMode(byte mode) {
        connectivityMode = mode;
    }

    synchronized void setCurrentMapsPath(String path) {
        currentMapsPath = path;
    }

    /** The folder that holds the map packages (v1/&lt;version&gt;/package), or null before initialisation. */
    public synchronized File getMapsDirectory() {
        return currentMapsPath != null ? new File(currentMapsPath) : null;
    }
}
