/*
 * Shows a three-button question offering to book a home-base accommodation, with the screen
 * orientation locked while the dialog is up. Book opens the formatted booking URL externally,
 * Share opens a share intent with the same URL, and No thanks does nothing but log. Each of the
 * three choices logs its own analytics label.
 */
package com.garsavex.activities.tripplanner

import android.content.DialogInterface

import com.garsavex.R
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.activity.unlockOrientation
import com.garsavex.helpers.ActivityHelper
import com.garsavex.models.GuideLocation

/**
 * Locking before the dialog and unlocking only in its dismiss listener keeps the pair balanced.
 * Both activity!! calls throw if the fragment is no longer attached.
 */
internal fun TripOverviewFragment.showBookingQuestion(poi: GuideLocation, bookingLink: String) {
    // Lock the orientation
    activity!!.lockOrientation()

    // Ask whether to book the home base
    dialogManager
            .showQuestion(null, getString(R.string.trip_planner_home_base_booking_question, poi.name),
                    getString(R.string.common_book_now),
                    getString(R.string.dialog_no_thanks),
                    getString(R.string.poi_detail_button_share))
            .setOnClickListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_NEUTRAL -> {
                        // Share
                        val intent = ActivityHelper.createShareIntent(bookingLink, activity)
                        // The click is logged only after startActivity returns, so a throwing
                        // launch skips the log.
                        startActivity(intent)
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("share")
                    }
                    DialogInterface.BUTTON_NEGATIVE ->
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("close")
                    DialogInterface.BUTTON_POSITIVE -> {
                        // This link already carries the booking dates and home-base label from
                        // showBookingDialog.
                        val intent = ActivityHelper.createExternalUrlIntent(bookingLink)
                        startActivity(intent)
                        AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("book")
                    }
                }
            }.setOnDismissListener {
                // Unlock the orientation
                activity!!.unlockOrientation()
            }
}
