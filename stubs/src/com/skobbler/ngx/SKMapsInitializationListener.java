// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx;

public interface SKMapsInitializationListener {
    void onLibraryInitialized(boolean isSuccessful);
}
