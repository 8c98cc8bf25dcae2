package com.garsavex.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether any activity of the app is started, and calls its listeners on the main thread
 * when the app moves to the foreground (first activity started) or to the background (last
 * activity stopped). An activity that is only recreated for a configuration change does not count
 * as leaving.
 */
public class ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onTransitionedToForeground();

        void onTransitionedToBackground();
    }

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mStartedActivities;
    private boolean mInForeground;

    public ForegroundStateMonitor(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        } else {
            TwLog.w(getClass(), "No Application context, foreground state is not monitored");
        }
    }

    public void addListener(Listener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public boolean isInForeground() {
        return mInForeground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
        if (!mInForeground) {
            mInForeground = true;
            TwLog.i(getClass(), "App moved to the foreground");
            for (Listener listener : mListeners) {
                listener.onTransitionedToForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities = Math.max(0, mStartedActivities - 1);
        if (mStartedActivities == 0 && mInForeground && !activity.isChangingConfigurations()) {
            mInForeground = false;
            TwLog.i(getClass(), "App moved to the background");
            for (Listener listener : mListeners) {
                listener.onTransitionedToBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
