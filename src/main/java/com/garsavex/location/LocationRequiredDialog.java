package com.garsavex.location;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.helpers.ViewHelper;

/**
 * Asks the user to turn on location services, or shows a progress dialog while waiting for a fix.
 * It tracks whether one of its dialogs is on screen.
 */
public class LocationRequiredDialog {
    private LocationManager mLocationManager;
    private FragmentActivity mActivity;
    private Runnable        mOnCancelRunnable;
    private boolean         mShowing;

    public LocationRequiredDialog(LocationManager locMan, FragmentActivity activity, Runnable onCancelRunnable) {
        mLocationManager = locMan;
        mOnCancelRunnable = onCancelRunnable;
        mActivity = activity;
    }

    /**
     * Checks whether a location is currently available. If not, it either asks for location services
     * or waits for a location.
     * @param showDialogIfUnavailable if this is true a dialog asking for location services is shown when they
     *                                are disabled
     * @param requireGps if this is true it will only be successful if location is coming from GPS
     * @param runAfter called once a location becomes available while waiting; not called if the user cancels
     * @return true if the location is currently available
     */
    public boolean checkLocationAvailability(boolean showDialogIfUnavailable, boolean requireGps, Runnable runAfter) {
        Location latestLoc = mLocationManager.getLastKnownLocation();
        boolean showInfoDialog = false, waitForLocation = false;

        // Only a last known location counts; when GPS is required, it must also come from the GPS
        // provider.
        if(latestLoc == null || ( requireGps && !mLocationManager.isGpsLocation(latestLoc) ) ) {
            if(requireGps && !mLocationManager.areLocationServicesEnabled() ||
                    !requireGps && !mLocationManager.areLocationServicesEnabled()) {
                showInfoDialog = true;
            } else {
                waitForLocation = true;
            }
        } else {
            return true;
        }

        // With location services off and showDialogIfUnavailable false, nothing is shown and false
        // is returned.
        if(showInfoDialog && showDialogIfUnavailable) {
            askForLocationServices(R.string.common_location_not_available);
        } else if(waitForLocation) {
            // The wait here requires GPS whenever requireGps was set.
            waitForLocation(runAfter, requireGps);
        }
        return false;
    }

    private void askForLocationServices(int msg) {
        // Both buttons clear mShowing. Any button other than positive counts as a cancel and runs
        // mOnCancelRunnable.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                mShowing = false;

                if(i == DialogInterface.BUTTON_POSITIVE) {
                    mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    onCancel();
                }
            }
        };
        mShowing = true;
        DialogManager.newInstance(mActivity.getSupportFragmentManager(), mActivity)
                .showQuestion(mActivity.getString(R.string.dialog_info_title),
                        mActivity.getString(msg),
                        mActivity.getString(R.string.nav_drawer_settings),
                        mActivity.getString(R.string.CANCEL))
                .setOnClickListener(listener);
    }

    /**
     * Shows a progress dialog until a location arrives, then runs the given runnable.
     */
    public void waitForLocation(Runnable parentRunner, boolean gpsRequired) {
        // Returns at once when a suitable last known location exists; parentRunner is not run then.
        Location lastLoc = mLocationManager.getLastKnownLocation();
        if(lastLoc != null && (!gpsRequired || mLocationManager.isGpsLocation(lastLoc))) {
            return;
        }
        WaitForLocationCancelButtonListener cancelListener = new WaitForLocationCancelButtonListener(parentRunner, gpsRequired);
        ProgressDialog pd = ViewHelper.createCancelableProgress(
                mActivity.getString(R.string.common_waiting_for_location),
                cancelListener, mActivity);
        // The dialog is set before the listener is registered, because onLocationChanged dismisses
        // mDialog and a fix may arrive right after addListener.
        cancelListener.setDialog(pd);
        // Back press cannot dismiss it, so the cancel button is the only way out that also
        // unregisters the listener.
        pd.setCancelable(false);
        mLocationManager.addListener(cancelListener);
        mShowing = true;
        pd.show();
    }

    private class WaitForLocationCancelButtonListener implements DialogInterface.OnClickListener, BestAvailableLocationListener {
        private        Dialog    mDialog;
        private        Runnable  mLocationAvailableRunner;
        private        boolean   mWaitForGps;

        public WaitForLocationCancelButtonListener(Runnable runner, boolean requireGps) {
            mLocationAvailableRunner = runner;
            mWaitForGps = requireGps;
        }

        /**
         * Cancelling stops the wait only; neither the runner nor mOnCancelRunnable is called.
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mLocationManager.removeListener(this);
            mShowing = false;
        }

        /**
         * Called when a new location is available.
         */
        @Override
        public void onLocationChanged(Location location) {
            if(location == null) {
                return;
            } else if(mWaitForGps && !"gps".equals(location.getProvider())) {
                return;
            }
            // Removed before running anything, so a burst of updates triggers the runner only
            // once.
            mLocationManager.removeListener(this);

            // Dismissing is skipped when the dialog's window or the activity is already going
            // away. mShowing is still cleared and the runner still runs.
            if (mDialog.isShowing()
                    && mDialog.getWindow() != null
                    && mDialog.getWindow().getWindowManager() != null
                    && mActivity != null
                    && !mActivity.isFinishing()
                    && !mActivity.getSupportFragmentManager().isDestroyed()) {
                mDialog.dismiss();
            }
            mShowing = false;
            if(mLocationAvailableRunner != null) {
                mLocationAvailableRunner.run();
            }
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
    }

    private void onCancel() {
        if(mOnCancelRunnable != null) {
            mOnCancelRunnable.run();
        }
    }
    public boolean isShowing() {
        return mShowing;
    }
}
