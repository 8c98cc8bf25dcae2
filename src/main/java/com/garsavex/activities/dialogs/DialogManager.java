/*
 * Builds and shows dialog fragments on one FragmentManager and tracks the dialog most recently
 * shown. Each build method packs the title, message and button labels into an argument Bundle
 * through buildCommonArgsBundle, adds icon or progress extras, and passes the Bundle to a dialog
 * fragment factory. Each show method calls its matching build and hands the result to show(dialog,
 * tag). That method dismisses the tracked dialog and any fragment under the same tag, commits the
 * new one and records it. isShowingDialog, isCurrentDialog and dismissDialog read or clear that
 * record.
 */
package com.garsavex.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

public class DialogManager implements IDialogManager {
    /**
     * Set only by show and cleared in this class only by dismissDialog, so it stays set after the
     * user closes a dialog unless dismissDialog is called.
     */
    private volatile DialogFragment mCurrentDialogFragment;

    private final FragmentManager mFragmentManager;
    /**
     * Used only to resolve string resources for default titles and the media-info text.
     */
    private Context mContext;

    /**
     * The constructor is private, so callers obtain instances only through this factory, typed as
     * the interface.
     */
    public static IDialogManager newInstance(FragmentManager fragmentManager, Context context) {
        return new DialogManager(fragmentManager, context);
    }

    private DialogManager(FragmentManager fragmentManager, Context context) {
        this.mFragmentManager = fragmentManager;
        this.mContext = context;
    }

    @Override
    public AlertDialogFragment buildQuestion(String title, String message, String positiveButton, String negativeButton) {
        // Passing a null neutral label stores null under neutral_button.
        return buildQuestion(title, message, positiveButton, negativeButton, null);
    }

    @Override
    public AlertDialogFragment buildQuestion(String title, String message, String positiveButton, String negativeButton, String neutralButton) {
        // Question dialogs get no icon and no positive color.
        return AlertDialogFragment.newInstance(buildCommonArgsBundle(title, message, positiveButton, negativeButton, neutralButton, null));
    }

    @Override
    public AlertDialogFragment buildInfo(String title, String message) {
        final Bundle argsBundle = buildCommonArgsBundle(title, message, null, null, null, null);
        // This replaces the null string under positive_button with the platform OK resource id, so
        // that key holds an int here but a String in question dialogs.
        argsBundle.putInt("positive_button", android.R.string.ok);
        argsBundle.putInt("icon_resid", android.R.drawable.ic_dialog_info);

        return AlertDialogFragment.newInstance(argsBundle);
    }

    @Override
    public AlertDialogFragment buildHtmlInfo(String title, String message) {
        // The arguments match buildInfo, but the dialog comes from HtmlTextDialogFragment and is
        // returned as its AlertDialogFragment type.
        final Bundle argsBundle = buildCommonArgsBundle(title, message, null, null, null, null);
        argsBundle.putInt("positive_button", android.R.string.ok);
        argsBundle.putInt("icon_resid", android.R.drawable.ic_dialog_info);

        return HtmlTextDialogFragment.newInstance(argsBundle);
    }

    @Override
    public AlertDialogFragment buildError(String title, String message) {
        final Bundle argsBundle = buildCommonArgsBundle(title, message, null, null, null, null);
        argsBundle.putInt("positive_button", android.R.string.ok);
        // The arguments match buildInfo except for the alert icon.
        argsBundle.putInt("icon_resid", android.R.drawable.ic_dialog_alert);
        return AlertDialogFragment.newInstance(argsBundle);
    }

    @Override
    public CustomViewDialogFragment buildPromptUser(String title, String message, View customView, String positiveButton, String negativeButton, String neutralButton) {
        return buildPromptUser(title, message, customView, positiveButton, negativeButton, neutralButton, null);
    }

    @Override
    public CustomViewDialogFragment buildPromptUser(String title, String message, View customView, String positiveButton, String negativeButton, String neutralButton, Integer positiveColor) {
        final Bundle argsBundle = buildCommonArgsBundle(title, message, positiveButton, negativeButton, neutralButton, positiveColor);
        // The custom view goes to the factory separately because a View cannot be stored in a
        // Bundle.
        return CustomViewDialogFragment.newInstance(argsBundle, customView);
    }

    @Override
    public AlertDialogFragment buildMediaInfo(String source, String author) {
        // Builds two lines, a source prefix and the source, then an author prefix and the author;
        // a null source or author shows up as the text "null".
        final String message = mContext.getString(R.string.picture_info_dialog_media_source_prefix) + " " + source + "\n"
                + mContext.getString(R.string.picture_info_dialog_media_author_prefix) + " " + author;

        final Bundle argsBundle = buildCommonArgsBundle(mContext.getString(R.string.picture_info_dialog_title), message, null, null, null, null);
        // No icon is set, unlike the info and error dialogs.
        argsBundle.putInt("positive_button", android.R.string.ok);

        return AlertDialogFragment.newInstance(argsBundle);
    }

    @Override
    public ProgressDialogFragment buildProgress(String title, String message, int maxProgress, String cancelText) {
        // Progress dialogs default to not cancelable.
        return buildProgress(title, message, maxProgress, cancelText, false);
    }

    @Override
    public ProgressDialogFragment buildProgress(String title, String message, int maxProgress, String cancelText, boolean cancelable) {
        // The cancel label is stored in the negative_button slot, and no positive label is given.
        final Bundle argsBundle = buildCommonArgsBundle(title, message, null, cancelText, null, null);
        argsBundle.putInt("max_progress", maxProgress);
        argsBundle.putBoolean("is_cancelable", cancelable);

        return ProgressDialogFragment.newInstance(argsBundle);
    }

    @Override
    public AlertDialogFragment showQuestion(String title, String message, String positiveButton, String negativeButton) {
        return show(buildQuestion(title, message, positiveButton, negativeButton));
    }

    @Override
    public AlertDialogFragment showQuestion(String title, String message, String positiveButton, String negativeButton, String neutralButton) {
        return show(buildQuestion(title, message, positiveButton, negativeButton, neutralButton));
    }

    @Override
    public AlertDialogFragment showInfo(String title, String message) {
        return show(buildInfo(title, message));
    }

    @Override
    public AlertDialogFragment showError(String title, String message) {
        return show(buildError(title, message));
    }

    @Override
    public FatalErrorDialogFragment showFatal(String message) {
        // The title is fixed to the common error string, and the fragment comes from
        // FatalErrorDialogFragment's companion factory.
        final Bundle argsBundle = buildCommonArgsBundle(mContext.getString(R.string.common_error), message, null, null, null, null);
        argsBundle.putInt("positive_button", android.R.string.ok);
        argsBundle.putInt("icon_resid", android.R.drawable.ic_dialog_alert);

        return show(FatalErrorDialogFragment.Companion.newInstance(argsBundle));
    }

    @Override
    public CustomViewDialogFragment showPromptUser(String title, String message, View customView, String positiveButton, String negativeButton, String neutralButton) {
        return showPromptUser(title, message, customView, positiveButton, negativeButton, neutralButton, null);
    }

    @Override
    public CustomViewDialogFragment showPromptUser(String title, String message, View customView, String positiveButton, String negativeButton, String neutralButton, Integer positiveColor) {
        return show(buildPromptUser(title, message, customView, positiveButton, negativeButton, neutralButton, positiveColor));
    }

    @Override
    public AlertDialogFragment showMediaInfo(String source, String author) {
        return show(buildMediaInfo(source, author));
    }

    @Override
    public ProgressDialogFragment showProgress(String title, String message, int maxProgress, String cancelText) {
        return show(buildProgress(title, message, maxProgress, cancelText));
    }

    @Override
    public ProgressDialogFragment showProgress(String title, String message, int maxProgress, String cancelText, boolean cancelable) {
        return show(buildProgress(title, message, maxProgress, cancelText, cancelable));
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean isShowingDialog() {
        // True from the first show until dismissDialog is called, whether or not that dialog is
        // still on screen.
        return mCurrentDialogFragment != null;
    }

    @Override
    public boolean isCurrentDialog(AbstractDialogFragment dialogFragment) {
        if (dialogFragment == null) {
            throw new IllegalArgumentException("Dialog must not be null!");
        }
        // This compares references, so only the exact instance passed to show matches.
        return mCurrentDialogFragment == dialogFragment;
    }

    @Override
    public void dismissDialog() {
        if (mCurrentDialogFragment != null) {
            try {
                // Dismissing while allowing state loss lets this run after state has been saved,
                // and an IllegalStateException is only logged.
                mCurrentDialogFragment.dismissAllowingStateLoss();
            } catch (IllegalStateException exception) {
                TwLog.w(getClass(), "Could not dismiss dialog!", exception);
            }
        }

        // The record is cleared even when dismissal threw or there was no dialog.
        mCurrentDialogFragment = null;
    }

    @Override
    public <T extends DialogFragment> T show(T dialog, String tag) {
        // With a destroyed manager the dialog is neither added nor recorded, but it is still
        // returned to the caller.
        if (!mFragmentManager.isDestroyed()) {
            final FragmentTransaction transaction = mFragmentManager.beginTransaction();

            if (mCurrentDialogFragment != null) {
                // The previous dialog is dismissed only while it is still added, and otherwise a
                // warning is logged.
                if (mCurrentDialogFragment.isAdded()) {
                    mCurrentDialogFragment.dismissAllowingStateLoss();
                } else {
                    TwLog.w(getClass(), "Fragment already detached!");
                }
            }

            // Removes any other fragment under the same tag, so only the new dialog is left
            // attached under that tag.
            final DialogFragment attachedDialog = (DialogFragment) mFragmentManager.findFragmentByTag(tag);
            if (attachedDialog != null && attachedDialog.isAdded()) {
                attachedDialog.dismissAllowingStateLoss();
            }

            transaction.add(dialog, tag);
            // Committing while allowing state loss avoids an exception after state is saved, but
            // the dialog may then be missing after the activity is recreated.
            transaction.commitAllowingStateLoss();
            // Recorded right after commit, before the fragment is actually attached.
            mCurrentDialogFragment = dialog;
        } else {
            TwLog.w(getClass(), "Activity already destroyed!");
        }

        return dialog;
    }

    @Override
    public <T extends DialogFragment> T show(T dialog) {
        // Every show wrapper in this class uses this one fixed tag.
        return show(dialog, "no_callback_fragment_tag");
    }

    @Override
    public AlertDialogFragment showInfo(String message) {
        // Uses the common info string as the default title.
        return showInfo(mContext.getString(R.string.common_info), message);
    }

    @Override
    public AlertDialogFragment showHtmlInfo(String message) {
        return showHtmlInfo(mContext.getString(R.string.common_info), message);
    }

    @Override
    public AlertDialogFragment showHtmlInfo(String title, String message) {
        return show(buildHtmlInfo(title, message));
    }

    @Override
    public AlertDialogFragment showError(String message) {
        return showError(mContext.getString(R.string.common_error), message);
    }

    /**
     * All five string keys are written, with null for absent labels, while positive_color is
     * written only when a color is given.
     */
    private Bundle buildCommonArgsBundle(String title, String message, String positiveButton, String negativeButton, String neutralButton, Integer positiveColor) {
        final Bundle argsBundle = new Bundle();

        argsBundle.putString("message", message);
        argsBundle.putString("title", title);
        argsBundle.putString("negative_button", negativeButton);
        argsBundle.putString("positive_button", positiveButton);
        argsBundle.putString("neutral_button", neutralButton);

        if (positiveColor != null) {
            argsBundle.putInt("positive_color", positiveColor);
        }

        return argsBundle;
    }
}
