/*
 * Shows a splash image chosen by app language and asks for at least 1.5 seconds of display.
 */
package com.garsavex.view;

import android.view.View;
import android.widget.ImageView;

import com.garsavex.R;
import com.garsavex.models.Language;

public class DefaultSplashScreenPresenter implements SplashScreenPresenter {

    @Override
    public void showSplashScreen(View splashScreenView, Language appLanguage) {
        // find the splash image
        ImageView splashImage = (ImageView) splashScreenView.findViewById(R.id.splash_screen_image);
        // load the proper resource
        int imageResId = splashScreenView.getResources().getIdentifier("ic_splash_" + appLanguage, "drawable", splashScreenView.getContext().getPackageName());
        // The drawable is found by name at runtime as "ic_splash_" plus the language's string
        // form, so each language needs a drawable of that name.
        splashImage.setImageResource(imageResId);
    }

    @Override
    public long getMinimumSplashScreenDurationMilliseconds() {
        return 1500;
    }

    /**
     * Nothing is scheduled here, so there is nothing to cancel.
     */
    @Override
    public void removeCallbacks() {

    }
}
