package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.AppState;
import com.garsavex.helpers.TwLog;

import java.util.Collections;
import java.util.List;

/**
 * Routes an intent with the given router when run (on a background thread) and hands the result to
 * the listener, from that thread. A routing failure is reported as {@code null}.
 */
public class RouteIntentAsync implements Runnable {

    private final IntentRouter mRouter;
    private final Intent mIntent;
    private final AppCompatActivity mActivity;
    private final Deeplinker.DeeplinkListener mListener;

    public RouteIntentAsync(IntentRouter router, Intent intent, AppCompatActivity activity,
                            Deeplinker.DeeplinkListener listener) {
        mRouter = router;
        mIntent = intent;
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void run() {
        List<Intent> routed;
        try {
            Context context = mActivity != null ? mActivity : AppState.getInstance().getApplicationContext();
            routed = mIntent == null ? Collections.<Intent>emptyList() : mRouter.routeIntent(mIntent, context);
        } catch (Exception e) {
            TwLog.e(getClass(), "Could not route intent: " + mIntent, e);
            routed = null;
        }
        if (mListener != null) {
            mListener.onProcessed(routed);
        }
    }
}
