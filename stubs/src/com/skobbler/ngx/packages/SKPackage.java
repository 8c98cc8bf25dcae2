// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.packages;

/** An installed offline map package. */
public class SKPackage {
    private final String name;

    public SKPackage(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
