package com.garsavex.ads;

import android.view.View;

/**
 * Told by an {@link AdProvider} whether the banner it was asked for loaded.
 */
public interface OnAdProvidedListener {

    void onAdProvidedSuccessfully(View adView);

    void onAdProviderFailed();
}
