package com.garsavex.view;

import android.view.View;

import com.garsavex.models.Language;

/**
 * Fills the splash screen view and says how long it stays at least.
 */
public interface SplashScreenPresenter {
    void showSplashScreen(View splashScreenView, Language appLanguage);

    long getMinimumSplashScreenDurationMilliseconds();

    /** Stops whatever the presenter scheduled. */
    void removeCallbacks();
}
