package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Converts the link of an intent into the intents to start, in order.
 */
public interface IntentRouter {

    /**
     * Returned (alone) when the link was recognised but only selects a page of the start screen;
     * it is not to be started.
     */
    Intent NO_ACTION = new Intent("com.garsavex.deeplink.IntentRouter.NO_ACTION");

    /** Boolean extra: show a dialog on the routed screen. */
    String EXTRA_SHOW_DIALOG = "com.garsavex.deeplink.IntentRouter.SHOW_DIALOG";
    /** Boolean extra: the dialog alone is the point of the routed screen. */
    String EXTRA_DIALOG_ONLY = "com.garsavex.deeplink.IntentRouter.DIALOG_ONLY";
    /** String extra: the dialog message. */
    String EXTRA_DIALOG_MESSAGE = "com.garsavex.deeplink.IntentRouter.DIALOG_MESSAGE";
    /** String extra: the positive button label. */
    String EXTRA_DIALOG_POSITIVE = "com.garsavex.deeplink.IntentRouter.DIALOG_POSITIVE";
    /** String extra: the negative button label; absent or null for no negative button. */
    String EXTRA_DIALOG_NEGATIVE = "com.garsavex.deeplink.IntentRouter.DIALOG_NEGATIVE";

    /**
     * @return the intents to start; empty when the link is not supported.
     */
    List<Intent> routeIntent(Intent intent, Context context);
}
