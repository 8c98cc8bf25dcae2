package com.garsavex.singleguideapp;

import android.app.Activity;
import android.content.Context;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.models.Guide;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;

/**
 * A single guide app is a build of the app that shows one guide only, set by the resource
 * single_guide_id (0 for the full app). While that guide is updated, opening it waits behind a
 * dialog until {@link SingleGuideAppGuideUpdatedEvent} tells that the update finished.
 */
public final class SingleGuideAppUtils {

    private static volatile boolean sUpdateInProgress;
    private static WeakReference<ProgressDialogFragment> sUpdateWaitingDialog;

    private SingleGuideAppUtils() {
    }

    /**
     * The id of the single guide, 0 for the full app.
     */
    public static int getSingleGuideId(Context context) {
        return context.getResources().getInteger(R.integer.single_guide_id);
    }

    public static boolean isSingleGuideApp(Context context) {
        return getSingleGuideId(context) != 0;
    }

    public static boolean isUpdateInProgress() {
        return sUpdateInProgress;
    }

    /**
     * Called by the download service when a download of the guide starts.
     */
    public static void onGuideUpdateStarted(Context context, Guide guide) {
        if (isSingleGuideApp(context) && guide.getGuideId() == getSingleGuideId(context)) {
            sUpdateInProgress = true;
        }
    }

    /**
     * Called by the download service when a download of the guide finished; posts
     * {@link SingleGuideAppGuideUpdatedEvent}.
     */
    public static void onGuideUpdateFinished(Context context, Guide guide) {
        if (isSingleGuideApp(context) && guide.getGuideId() == getSingleGuideId(context)) {
            sUpdateInProgress = false;
            EventBus.getDefault().post(new SingleGuideAppGuideUpdatedEvent(guide));
        }
    }

    public static void showUpdateWaitingDialog(IDialogManager dialogManager, Activity activity) {
        final ProgressDialogFragment dialog = dialogManager.showProgress(activity.getString(R.string.single_guide_app_update_title),
                activity.getString(R.string.dialog_wait_text), -1, null);
        sUpdateWaitingDialog = new WeakReference<>(dialog);
    }

    /**
     * Dismisses the waiting dialog; false when none was shown.
     */
    public static boolean dismissUpdateWaitingDialog(Activity activity) {
        final ProgressDialogFragment dialog = sUpdateWaitingDialog != null ? sUpdateWaitingDialog.get() : null;
        sUpdateWaitingDialog = null;
        if (dialog == null) {
            return false;
        }
        if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
        return true;
    }
}
