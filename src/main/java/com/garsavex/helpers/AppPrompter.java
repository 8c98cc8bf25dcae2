package com.garsavex.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.EventAction;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app once they have used it enough: after a number of guide opens,
 * POI views, phrase plays or phrasebook section views. The prompt is not repeated within a few
 * days, never after the user rated or opted out, and never on devices without the store app.
 */
public class AppPrompter {

    private final AbstractFragmentActivity mActivity;
    private final UserSharedPreferences mPreferences;

    public AppPrompter(AbstractFragmentActivity activity) {
        mActivity = activity;
        mPreferences = UserSharedPreferences.get();
    }

    /** Counts a guide opening; returns whether the rating prompt was shown. */
    public boolean handleGuideOpen() {
        mPreferences.incrementGuideOpenCount();
        return promptIfDue(mPreferences.getGuideOpenCount(), R.integer.app_prompt_guide_open_threshold);
    }

    /** Counts a POI detail view; returns whether the rating prompt was shown. */
    public boolean handlePoiView() {
        mPreferences.incrementPoiViewCount();
        return promptIfDue(mPreferences.getPoiViewCount(), R.integer.app_prompt_poi_view_threshold);
    }

    /** Counts a played phrase; returns whether the rating prompt was shown. */
    public boolean handlePhrasePlay() {
        mPreferences.incrementPhrasePlayCount();
        return promptIfDue(mPreferences.getPhrasePlayCount(), R.integer.app_prompt_phrase_play_threshold);
    }

    /** Counts a viewed phrasebook section; returns whether the rating prompt was shown. */
    public boolean handlePhraseSectionView() {
        mPreferences.incrementPhraseSectionViewCount();
        return promptIfDue(mPreferences.getPhraseSectionViewCount(), R.integer.app_prompt_phrase_section_view_threshold);
    }

    /** Shows the rating prompt now (the "rate the app" menu entry). */
    public void handleGeneralRateDialog() {
        showRateDialog();
    }

    /** Devices whose maker ships no store app can't rate, so they get no prompt and no menu entry. */
    public boolean isDeviceBlackListedFromRating() {
        final String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.US) : "";
        for (String blacklisted : Arrays.asList(mActivity.getResources().getStringArray(R.array.app_prompt_blacklisted_manufacturers))) {
            if (manufacturer.equals(blacklisted.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells a user who is not signed in that signing in keeps purchases and trips on all devices.
     * Shown as a toast, since the purchase screen closes right after.
     */
    public static void showTripcloudAdvertisement(Activity activity, String message) {
        if (activity == null || UserAccountManager.getInstance().getSignedInUser() != null) {
            return;
        }
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private boolean promptIfDue(int count, int thresholdResId) {
        if (mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        if (mPreferences.getAppPromptAlreadyRated() || mPreferences.appPromptOptedOut() || isDeviceBlackListedFromRating()) {
            return false;
        }
        if (count < mActivity.getResources().getInteger(thresholdResId)) {
            return false;
        }
        final long daysBetween = mActivity.getResources().getInteger(R.integer.app_prompt_min_days_between);
        if (System.currentTimeMillis() - mPreferences.getAppPromptLastDisplayed() < TimeUnit.DAYS.toMillis(daysBetween)) {
            return false;
        }
        showRateDialog();
        return true;
    }

    private void showRateDialog() {
        mPreferences.setAppPromptLastDisplayed(System.currentTimeMillis());
        mActivity.getDialogManager()
                .showQuestion(mActivity.getString(R.string.app_prompt_title),
                        mActivity.getString(R.string.app_prompt_message, mActivity.getString(R.string.app_name)),
                        mActivity.getString(R.string.app_prompt_rate_now),
                        mActivity.getString(R.string.app_prompt_no_thanks),
                        mActivity.getString(R.string.app_prompt_later))
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen the prompt showed on is its context.
                        AnalyticsManager.getInstance().logAppRatingOptionClicked(which == DialogInterface.BUTTON_POSITIVE ? EventAction.RATE_NOW
                                : which == DialogInterface.BUTTON_NEGATIVE ? EventAction.NO_THANKS : EventAction.LATER, mActivity.getClass().getSimpleName());
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mPreferences.setAppPromptAlreadyRated();
                            try {
                                mActivity.startActivity(ActivityHelper.createPlayStoreIntent(mActivity));
                            } catch (ActivityNotFoundException e) {
                                TwLog.w(AppPrompter.class, "No store app to rate in", e);
                            }
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            mPreferences.setAppPromptOptedOut();
                        }
                    }
                });
    }
}
