package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

/**
 * Turns an incoming intent (a link) into the intents to start. Kept in Java so that
 * implementations may declare the parameters nullable or not.
 */
public interface Deeplinker {

    void initialize(Context context);

    /**
     * Resolves the link of the intent; the result goes to the listener, possibly on a background
     * thread.
     */
    void handleDeeplink(Intent intent, AppCompatActivity activity, DeeplinkListener listener);

    interface DeeplinkListener {
        /**
         * @param intents The intents to start in order; {@code null} when the intent held no link
         *                or the link could not be resolved.
         */
        void onProcessed(List<Intent> intents);
    }
}
