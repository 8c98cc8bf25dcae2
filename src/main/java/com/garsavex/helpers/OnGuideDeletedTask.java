/*
 * Cleans up after a guide has been deleted and returns the user to the main screen. onPreExecute
 * runs on the main thread: it clears the current guide, the guide's preview restrictions and its
 * purchase reminders, then shows a progress dialog. doInBackground polls GuideManager until the
 * guide's entry is present and no longer marked downloaded. onPostExecute dismisses the dialog,
 * starts MainActivity with CLEAR_TOP and finishes the calling activity. Activity and dialog are
 * held weakly, and each step stops early once the activity is gone.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.AbstractDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;

import java.lang.ref.WeakReference;

/**
 * Task for clean up which happens after a guide is deleted.
 */
public class OnGuideDeletedTask extends AsyncTask<Void, Void, Void> {

//Fields===========================================================================================

    private Guide mGuide;
    private Context mApplicationContext;

    private WeakReference<AbstractFragmentActivity> mActivityWeakReference;
    private WeakReference<AbstractDialogFragment> mDialogWeakReference;

//Constructors=====================================================================================

    public OnGuideDeletedTask(final Guide guide, final AbstractFragmentActivity activity) {
        mGuide = guide;
        // Only the application context is kept strongly, so the cleanup calls in onPreExecute do
        // not depend on the activity still being alive.
        mApplicationContext = activity.getApplicationContext();

        mActivityWeakReference = new WeakReference<AbstractFragmentActivity>(activity);
    }

//Methods==========================================================================================

    @Override
    protected void onPreExecute() {
        // unset the current guide on deleting the current guide in the application.
        DataController.getInstance().setCurrentGuide(null);

        // This cleanup and the two steps around it run before the activity check, so they happen
        // even when the activity is already gone.
        PreviewRestrictionManager.getInstance().clearDeletedGuideRestrictions(mGuide);

        TwNotificationManager.cancelPreviewPurchaseReminders(mApplicationContext, mGuide, true);

        AbstractFragmentActivity activity = mActivityWeakReference.get();

        if (activity == null) {
            return;
        }

        final AbstractDialogFragment progress = activity.getDialogManager()
                .showProgress(null, activity.getString(R.string.dialog_wait_text), -1, null);

        mDialogWeakReference = new WeakReference<AbstractDialogFragment>(progress);
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity == null) return null;

        final int guideId = mGuide.getGuideId();
        final GuideManager guideManager = GuideManager.getInstance();

        try {
            GuideDataModel guidePurchase = null;
            // The loop ends only when the entry exists and isDownloaded is false; a missing entry
            // keeps it waiting too. It checks every 100 ms with no upper limit.
            while ((guidePurchase = guideManager.getCurrentGuideList().getGuideDataModel(guideId)) == null
                    || guidePurchase.isDownloaded()) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // An interruption only ends the wait and is logged.
            TwLog.e(getClass(), "Failed to wait for guide purchase state to be fully removed!", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Void aVoid) {
        mGuide = null;
        mApplicationContext = null;

        final AbstractFragmentActivity activity = mActivityWeakReference.get();
        // A weak reference never returns once cleared, so passing this check means the activity
        // was also alive in onPreExecute and mDialogWeakReference was set there.
        if(activity == null) return;

        final IDialogManager dialogManager = activity.getDialogManager();
        final AbstractDialogFragment dialog = mDialogWeakReference.get();
        if (dialog != null) {
            // Dismisses only while the progress dialog is still the current one, leaving any
            // dialog shown after it alone.
            if (dialogManager.isCurrentDialog(dialog)) {
                dialogManager.dismissDialog();
            }
        }

        mDialogWeakReference.clear();

        final Intent mainActivityIntent = new Intent(activity, MainActivity.class);
        // setFlags replaces any other flags. CLEAR_TOP closes the activities above an existing
        // MainActivity in the task, and the current activity then finishes itself.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(mainActivityIntent);

        activity.finish();

        mActivityWeakReference.clear();
    }
}
