// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

/** Passed to SKMapSurfaceListener; the stand-in has no built-in map objects, so none is made. */
public class SKMapPOI {
}
