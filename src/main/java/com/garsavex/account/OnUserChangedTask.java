package com.garsavex.account;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

/**
 * Runs after the signed-in user changed: reloads the guide and package lists of the new user,
 * links the trips made while signed out to the new user and syncs the new user's trips.
 */
public class OnUserChangedTask extends AsyncTask<Void, Void, Void> {

  private final long mNewUserId;
  private final Language mLanguage;
  private final Context mApplicationContext;

  public OnUserChangedTask(long newUserId, Language language, Context context) {
    mNewUserId = newUserId;
    mLanguage = language;
    mApplicationContext = context.getApplicationContext();
  }

  @Override
  protected Void doInBackground(Void... params) {
    final GuideManager guideManager = GuideManager.getInstance();
    guideManager.syncDown(mNewUserId, true, mLanguage);
    guideManager.updatePackageList(mNewUserId, mLanguage);
    TripPlannerDataHelper.onUserChanged(mNewUserId);
    return null;
  }
}
