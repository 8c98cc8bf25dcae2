package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent

import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

/**
 * Shows the overview of a trip ([TripOverviewFragment]).
 */
class TripOverviewActivity : SingleFragmentActivity() {

    companion object {
        @JvmStatic
        fun newIntent(placeList: PlaceList, fallbackName: String, guide: Guide, context: Context): Intent =
                SingleFragmentActivity.newIntent(context, TripOverviewFragment::class.java,
                        TripOverviewFragment.newExtras(placeList, fallbackName, guide), TripOverviewActivity::class.java)
    }
}
