package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogFragmentCallbacks;
import com.garsavex.activities.fragments.RestorePurchasesFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

/**
 * Restores the user's purchases in a {@link RestorePurchasesFragment}. A deep link (purchases
 * transferred to this device) may ask to show its message first: with "dialog only" the message
 * is all, otherwise the restore starts once the user confirms it.
 */
public class RestorePurchasesActivity extends BaseNavigationActivity implements DialogFragmentCallbacks {
    private static final String EXTRA_SHOW_DIALOG = "com.garsavex.deeplink.IntentRouter.SHOW_DIALOG";
    private static final String EXTRA_DIALOG_ONLY = "com.garsavex.deeplink.IntentRouter.DIALOG_ONLY";
    private static final String EXTRA_DIALOG_MESSAGE = "com.garsavex.deeplink.IntentRouter.DIALOG_MESSAGE";
    private static final String EXTRA_DIALOG_POSITIVE = "com.garsavex.deeplink.IntentRouter.DIALOG_POSITIVE";
    private static final String EXTRA_DIALOG_NEGATIVE = "com.garsavex.deeplink.IntentRouter.DIALOG_NEGATIVE";
    private static final String DIALOG_TAG = "RestorePurchasesActivity_DeeplinkDialog";

    public static Intent newIntent(MainActivity.StartScreenPage returnToPage, Activity activity) {
        return newIntent(returnToPage, false, activity);
    }

    public static Intent newIntent(MainActivity.StartScreenPage returnToPage, boolean startAutomatically, Context context) {
        Intent intent = new Intent(context, RestorePurchasesActivity.class);
        intent.putExtra(RestorePurchasesFragment.KEY_RETURN_TO_PAGE_AFTER_RESTORE, returnToPage);
        intent.putExtra(RestorePurchasesFragment.KEY_START_RESTORE_AUTOMATICALLY, startAutomatically);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && isDialogPending()) {
            Intent intent = getIntent();
            getDialogManager().show(getDialogManager().buildQuestion(
                    null,
                    intent.getStringExtra(EXTRA_DIALOG_MESSAGE),
                    intent.getStringExtra(EXTRA_DIALOG_POSITIVE) != null ? intent.getStringExtra(EXTRA_DIALOG_POSITIVE) : getString(R.string.dialog_ok),
                    intent.getStringExtra(EXTRA_DIALOG_NEGATIVE)), DIALOG_TAG);
        }
    }

    private boolean isDialogPending() {
        return getIntent().getBooleanExtra(EXTRA_SHOW_DIALOG, false);
    }

    @Override
    protected Fragment getContainerFragment() {
        // While the deep-link message waits for an answer, no restore runs.
        return isDialogPending() ? null : new RestorePurchasesFragment();
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.RESTORE_PURCHASES;
    }

    @Override
    public DialogInterface.OnClickListener getOnClickListener(String tag) {
        if (!DIALOG_TAG.equals(tag)) {
            return null;
        }

        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE || getIntent().getBooleanExtra(EXTRA_DIALOG_ONLY, false)) {
                    finish();
                    return;
                }

                getIntent().removeExtra(EXTRA_SHOW_DIALOG);
                Fragment fragment = getContainerFragment();
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.BaseNavigationActivity_FragmentContainer, fragment)
                        .commitAllowingStateLoss();
            }
        };
    }

    @Override
    public DialogInterface.OnCancelListener getOnCancelListener(String tag) {
        if (!DIALOG_TAG.equals(tag)) {
            return null;
        }

        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };
    }

    @Override
    public DialogInterface.OnDismissListener getOnDismissListener(String tag) {
        return null;
    }
}
