package com.garsavex.view;

import android.view.View;
import android.widget.ImageView;

import com.garsavex.R;
import com.garsavex.models.Language;

public class DefaultSplashScreenPresenter implements SplashScreenPresenter {

    @Override
    public void showSplashScreen(View splashScrnView, Language appLanguageResId) {
        // find the splash image
        ImageView splashImage = (ImageView) splashScrnView.findViewById(R.id.splash_screen_image);
        // load the proper resource
        int imageResId = splashScrnView.getResources().getIdentifier("ic_splash_" + appLanguageResId, "drawable", splashScrnView.getContext().getPackageName());
        // The drawable is looked up by a name built from the language's string form, so each
        // language needs a matching ic_splash_ drawable.
        splashImage.setImageResource(imageResId);
    }

    @Override
    public long getMinimumSplashScreenDurationMilliseconds() {
        // The splash screen stays visible for at least 1.5 seconds.
        return 1500;
    }

    /**
     * This presenter schedules nothing, so there is nothing to remove.
     */
    @Override
    public void removeCallbacks() {

    }
}
