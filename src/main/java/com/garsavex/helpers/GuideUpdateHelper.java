/*
 * Runs a guide update as a two-step download. The update can be gated by a condition and a user
 * prompt. It then starts a facilities task and a guide task in DownloadManagerService and waits on
 * the default EventBus for their finish events. tryUpdate decides whether to start at all.
 * startDownload locks the orientation, shows the waiting dialog, subscribes the helper and starts
 * both services. onEventMainThread undoes that state on a failure or on the guide task's success.
 * The activity is held weakly, so each step rechecks it, and updateInProgress is set and cleared
 * together with the EventBus subscription.
 */
package com.garsavex.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Helper class to chain calls of {@link com.garsavex.background.DownloadManagerService}
 * to first download the guide facilities and then the guide itself, optionally asking the user
 * before and showing a message and starting the guide afterwards.
 */
public class GuideUpdateHelper {

//Fields===========================================================================================

    private final WeakReference<AbstractFragmentActivity> activityReference;
    private final Guide guide;
    /**
     * Optional gate checked before anything else. Null means no gate; a null or false result, or
     * any exception from it, cancels the update and tryUpdate returns false.
     */
    private final Callable<Boolean> condition;
    private final String message;
    private final String buttonPositive;
    private final String buttonNegative;
    private final String buttonNeutral;
    private final String successMessage;
    private final boolean goToGuideStartWhenFinished;
    /**
     * When true, only BUTTON_POSITIVE of the prompt starts the download. When false, any button of
     * the prompt does, including negative and neutral.
     */
    private final boolean onlyDownloadOnPositive;

    /**
     * True from startDownload until a finish event ends the run; here it only drives the warning
     * in tryUpdate.
     */
    private boolean updateInProgress;

//Constructors=====================================================================================

    public GuideUpdateHelper(final Guide guide,
                             final AbstractFragmentActivity activity,
                             final Callable<Boolean> condition,
                             final String message,
                             final String buttonPositive,
                             final String buttonNegative,
                             final String buttonNeutral,
                             final String successMessage,
                             final boolean goToGuideStartWhenFinished,
                             final boolean onlyDownloadOnPositive) {
        this.guide = guide;
        this.activityReference = new WeakReference<>(activity);
        this.condition = condition;
        this.message = message;
        this.buttonPositive = buttonPositive;
        this.buttonNegative = buttonNegative;
        this.buttonNeutral = buttonNeutral;
        this.successMessage = successMessage;
        this.goToGuideStartWhenFinished = goToGuideStartWhenFinished;
        this.onlyDownloadOnPositive = onlyDownloadOnPositive;
    }

//Methods==========================================================================================

    public boolean tryUpdate() {
        // A call during a running update is only logged. It still evaluates the condition and can
        // start both services again.
        if(updateInProgress){
            TwLog.w(getClass(), "Calling tryUpdate while an update is already in progress!");
        }

        if (null != condition) {
            try {
                final Boolean result = condition.call();
                if (result == null || !result) return false;
            } catch (final Exception e) {
                TwLog.e(getClass(), "Guide download condition caused an error: ", e);
                return false;
            }
        }

        final AbstractFragmentActivity activity = activityReference.get();
        if (null == activity) {
            TwLog.e(getClass(), "Activity is null!");
            return false;
        }

        // With a message the user is prompted first. The download only starts from the click
        // listener, which reacts to the positive button alone when onlyDownloadOnPositive is set.
        if (!TextUtils.isEmpty(message)) {
            final CustomViewDialogFragment dialog = activity.getDialogManager().showPromptUser(null, message, null,
                    buttonPositive, buttonNegative, buttonNeutral);

            dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!onlyDownloadOnPositive || which == DialogInterface.BUTTON_POSITIVE) {
                        startDownload();
                    }
                }
            });
        } else {
            startDownload();
        }

        // True means the download was started or the prompt was shown; declining the prompt
        // afterwards does not change this result.
        return true;
    }

    private void startDownload() {
        final AbstractFragmentActivity activity = activityReference.get();
        if (null == activity) {
            TwLog.e(getClass(), "Activity is null!");
            return;
        }

        // Checked first so repeated downloads reuse the one subscription instead of registering
        // the same object twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Set before the services start so the flag is already true when their finish events
        // arrive.
        updateInProgress = true;

        //lock screen orientation
        ActivityHelper.lockOrientation(activity);

        activity.showWaitingDialog();

        // Start download service for the guide facilities.
        activity.startService(DownloadManagerService.prepareTaskStartIntent(
                activity, guide, IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL));

        // Start guide update download
        final Intent guideIntent = DownloadManagerService.prepareTaskStartIntent(activity, guide,
                                               IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        // Only the guide task gets this extra; the facilities intent is sent without a download
        // mode.
        guideIntent.putExtra("download_mode", Mode.update);
        activity.startService(guideIntent);
    }

    /**
     * Called by EventBus on the main thread for every TaskFinishEvent while subscribed; events are
     * matched by task type only, not by guide. A failure of either task ends the run. A successful
     * facilities task is passed over, and only a successful guide task completes the run. If the
     * guide task finishes first, the later facilities result is no longer observed.
     */
    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        final IGuideTask task = event.getTask();
        final IGuideTask.TaskType taskType = task.getTaskType();

        if (taskType == IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL
                || taskType == IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL) {
            // Make Sure the activity is valid
            final AbstractFragmentActivity activity = activityReference.get();
            // With the activity gone nothing can be dismissed or unlocked, so the helper only
            // unsubscribes and clears the flag.
            if(null == activity){
                TwLog.e(getClass(), "Activity is null!");
                EventBus.getDefault().unregister(this);
                updateInProgress = false;
                return;
            }

            if (!task.isSuccess()) {
                // Unlock the screen orientation again and close the waiting dialog.
                ActivityHelper.unlockOrientation(activity);
                activity.dismissWaitingDialog();
                Toast.makeText(activity, R.string.common_general_error, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().unregister(this);
                updateInProgress = false;
                return;
            }

            // A successful facilities task keeps the subscription, the lock and the waiting
            // dialog; the run continues until the guide task reports.
            if (task.getTaskType() == IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL) {
                return;
            }

            EventBus.getDefault().unregister(this);
            updateInProgress = false;

            // Three outcomes. With a success message, the orientation is unlocked and the guide
            // start screen optionally opened only once the info dialog is dismissed. Without one,
            // either the start screen opens at once or the dialog and lock are simply released.
            if(!TextUtils.isEmpty(successMessage)){
                activity.dismissWaitingDialog();
                activity.getDialogManager().showInfo(successMessage).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(activity);
                        if (goToGuideStartWhenFinished) {
                            final Intent guideIntent = GuideStartActivity.newIntent(guide, activity);
                            // CLEAR_TOP is OR'd into the flags newIntent set; it closes the
                            // activities above an existing GuideStartActivity in the task rather
                            // than stacking another copy on top.
                            guideIntent.setFlags(guideIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(guideIntent);
                        }
                    }
                });
            }else if(goToGuideStartWhenFinished){
                activity.dismissWaitingDialog();
                ActivityHelper.unlockOrientation(activity);
                final Intent guideIntent = GuideStartActivity.newIntent(guide, activity);
                guideIntent.setFlags(guideIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(guideIntent);
            }else{
                activity.dismissWaitingDialog();
                ActivityHelper.unlockOrientation(activity);
            }
        }
    }
}
