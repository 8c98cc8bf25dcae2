package com.garsavex.activities.dialogs;

import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Builds and shows the app's dialogs. The build* methods only create a dialog, the show* methods
 * also show it; one dialog at a time is tracked as the current one.
 */
public interface IDialogManager {
    AlertDialogFragment buildQuestion(String title, String message, String positiveButton, String negativeButton);

    AlertDialogFragment buildQuestion(String title, String message, String positiveButton, String negativeButton, String neutralButton);

    AlertDialogFragment buildInfo(String title, String message);

    AlertDialogFragment buildHtmlInfo(String title, String message);

    AlertDialogFragment buildError(String title, String message);

    CustomViewDialogFragment buildPromptUser(String title, String message, View customView, String positiveButton, String negativeButton, String neutralButton);

    CustomViewDialogFragment buildPromptUser(String title, String message, View customView, String positiveButton, String negativeButton, String neutralButton, Integer positiveColor);

    AlertDialogFragment buildMediaInfo(String source, String author);

    ProgressDialogFragment buildProgress(String title, String message, int maxProgress, String cancelText);

    ProgressDialogFragment buildProgress(String title, String message, int maxProgress, String cancelText, boolean cancelable);

    AlertDialogFragment showQuestion(String title, String message, String positiveButton, String negativeButton);

    AlertDialogFragment showQuestion(String title, String message, String positiveButton, String negativeButton, String neutralButton);

    AlertDialogFragment showInfo(String title, String message);

    AlertDialogFragment showInfo(String message);

    AlertDialogFragment showError(String title, String message);

    AlertDialogFragment showError(String message);

    AlertDialogFragment showHtmlInfo(String message);

    AlertDialogFragment showHtmlInfo(String title, String message);

    FatalErrorDialogFragment showFatal(String message);

    CustomViewDialogFragment showPromptUser(String title, String message, View customView, String positiveButton, String negativeButton, String neutralButton);

    CustomViewDialogFragment showPromptUser(String title, String message, View customView, String positiveButton, String negativeButton, String neutralButton, Integer positiveColor);

    AlertDialogFragment showMediaInfo(String source, String author);

    ProgressDialogFragment showProgress(String title, String message, int maxProgress, String cancelText);

    ProgressDialogFragment showProgress(String title, String message, int maxProgress, String cancelText, boolean cancelable);

    /** @return true while a dialog shown through this manager is the current one */
    boolean isShowingDialog();

    boolean isCurrentDialog(AbstractDialogFragment dialogFragment);

    void dismissDialog();

    <T extends DialogFragment> T show(T dialog, String tag);

    <T extends DialogFragment> T show(T dialog);
}
