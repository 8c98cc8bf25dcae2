package com.garsavex.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garsavex.R;

/**
 * Switches the developer options on when the user types their keyword into a search field.
 */
public class DeveloperOptionsTriggerHelper {

    private final Activity mActivity;

    public DeveloperOptionsTriggerHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns whether the text was the keyword (then the options are on afterwards).
     */
    public boolean enableOptionsIfKeywordValid(String text) {
        if (mActivity == null || text == null) {
            return false;
        }
        final String keyword = mActivity.getString(R.string.developer_options_keyword);
        if (keyword.isEmpty() || !keyword.equalsIgnoreCase(text.trim())) {
            return false;
        }
        final UserSharedPreferences preferences = UserSharedPreferences.get();
        if (!preferences.areDeveloperOptionsEnabled()) {
            preferences.setDeveloperOptionsEnabled(true);
            new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Toast.makeText(mActivity, R.string.developer_options_enabled, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
