/*
 * Offers to book a place through a question dialog with three buttons: open the booking link,
 * share it, or decline. Each button logs its choice to analytics. The screen orientation is locked
 * before the dialog appears and unlocked in the dismiss listener. Both steps use fragment.activity
 * with !!, so the fragment must still be attached at both times.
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
 * Show booking offer dialog
 *
 * Show a dialog asking whether user wants to book a given POI.
 * The screen orientation stays locked until the dialog is dismissed.
 */
internal class BookingDialogTask(
        private val fragment: DayOverviewFragment,
        private val poi: GuideLocation,
        private val bookingLink: String) {

    fun show() {
        // Paired with unlockOrientation in the dismiss listener below.
        fragment.activity!!.lockOrientation()

        // The labels match the handlers below: "book now" is positive, "no thanks" is negative,
        // and share is neutral.
        fragment.dialogManager.showQuestion(
                null,
                fragment.getString(R.string.trip_planner_home_base_booking_question, poi.name),
                fragment.getString(R.string.common_book_now),
                fragment.getString(R.string.dialog_no_thanks),
                fragment.getString(R.string.poi_detail_button_share)
        ).setOnClickListener { _: DialogInterface, event: Int ->
            when (event) {
                DialogInterface.BUTTON_NEGATIVE -> {
                    // Declining only logs; dismissal still unlocks the orientation.
                    AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("close")
                }
                DialogInterface.BUTTON_NEUTRAL -> {
                    // Shares the same bookingLink that the positive button opens.
                    val shareIntent = ActivityHelper.createShareIntent(bookingLink, fragment.activity)
                    fragment.startActivity(shareIntent)
                    AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("share")
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    val intent = ActivityHelper.createExternalUrlIntent(bookingLink)
                    fragment.startActivity(intent)
                    AnalyticsManager.getInstance().logHomeBaseBookingDialogButtonClick("book");
                }
            }
        }.setOnDismissListener { _: DialogInterface ->
            fragment.activity!!.unlockOrientation()
        }
    }
}
