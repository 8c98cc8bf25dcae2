package com.garsavex.helpers;

import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

/**
 * Applies the developer options switch: verbose logging follows it, and switching the options off
 * also switches off the debugging aids they give (API network debugging, map debug overlay).
 * Then it posts {@link DeveloperOptionsStateChangedEvent} so that screens (the navigation drawer)
 * show or hide their developer entries.
 */
public class OnDeveloperOptionsStateChangedTask extends AsyncTask<Void, Void, Boolean> {

    public static class DeveloperOptionsStateChangedEvent {
        private final boolean mEnabled;

        public DeveloperOptionsStateChangedEvent(boolean enabled) {
            mEnabled = enabled;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        final UserSharedPreferences preferences = UserSharedPreferences.get();
        final boolean enabled = preferences.areDeveloperOptionsEnabled();
        TwLog.setLoggingEnabled(enabled);
        if (!enabled) {
            preferences.setApiNetworkDebuggingEnabled(false);
            preferences.setMapDebugOverlay(false);
        }
        return enabled;
    }

    @Override
    protected void onPostExecute(Boolean enabled) {
        TwLog.i(getClass(), "Developer options " + (enabled ? "enabled" : "disabled"));
        EventBus.getDefault().post(new DeveloperOptionsStateChangedEvent(enabled));
    }
}
