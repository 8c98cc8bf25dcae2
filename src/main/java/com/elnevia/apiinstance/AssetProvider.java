package com.elnevia.apiinstance;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of the index asset files, e.g. the app's AssetManager.
 */
public interface AssetProvider {
    /**
     * Opens the asset at this path, e.g. "att/master.w3w".
     */
    InputStream open(String path) throws IOException;

    /**
     * Lists the file names in this asset folder.
     */
    String[] list(String dir) throws IOException;
}
