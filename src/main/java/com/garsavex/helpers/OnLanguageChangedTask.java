package com.garsavex.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.Language;

/**
 * Task run when the application language has changed.
 * Updates the guide and package lists and re-initializes ElneVia for the new language.
 */
@SuppressWarnings("deprecation")
public class OnLanguageChangedTask extends AsyncTask<Void, Void, Void> {

//Fields===========================================================================================

    private Language mLanguage;
    private Context mApplicationContext;

//Constructors=====================================================================================

    public OnLanguageChangedTask(final Language language, final Context context) {
        mLanguage = language;
        mApplicationContext = context;
    }

//Actions==========================================================================================

    @Override
    protected Void doInBackground(final Void... params) {

        //Force update as language has changed.
        long userId = UserAccountManager.getInstance().getSignedInUserId();
        // Both lists are refreshed for the new language on the background thread.
        GuideManager guideManager = GuideManager.getInstance();
        guideManager.updateGuideList(userId, mLanguage);
        guideManager.updatePackageList(userId, mLanguage);

        // ElneVia is re-initialised so its results use the new language.
        ElneViaSdkManager.getInstance().initialize(mApplicationContext, mLanguage);

        //release the held references
        mLanguage = null;
        // The references are dropped after use so the finished task keeps no context alive.
        mApplicationContext = null;

        return null;
    }
}
