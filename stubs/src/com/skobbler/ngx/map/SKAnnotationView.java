// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import android.view.View;

/** The view an annotation is drawn from. */
public class SKAnnotationView {
    private View view;
    private String reuseIdentifier;

    public void setView(View view) { this.view = view; }

    public View getView() { return view; }

    public void setReuseIdentifierWithId(String reuseIdentifier) { this.reuseIdentifier = reuseIdentifier; }
}
