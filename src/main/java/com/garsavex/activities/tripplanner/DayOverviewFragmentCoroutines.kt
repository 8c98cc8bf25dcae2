package com.garsavex.activities.tripplanner

import android.content.Context

import com.garsavex.models.GuideLocation
import com.garsavex.models.Language

import java.util.UUID

import kotlinx.coroutines.experimental.currentScope

/**
 * The background and UI steps of [DayOverviewFragment], each handing over to the block that does
 * the work. The background steps run in the coroutine the fragment launched; the UI steps they
 * post become its children.
 */

internal suspend fun DayOverviewFragment.refreshListCoroutine() = currentScope {
    with(RefreshListTask(this@refreshListCoroutine)) { execute() }
}

internal fun DayOverviewFragment.removeItemCoroutine(place: TripPlace) = onRemoveItemBlock(place)

internal fun DayOverviewFragment.updateHomeBaseCoroutine(placeId: PlaceId?) =
        DayOverviewFragmentUpdateHomeBase(this, placeId).run()

internal suspend fun DayOverviewFragment.addPoisCoroutine(placeIds: List<PlaceId>) = currentScope {
    addPoisToDay(this@addPoisCoroutine, placeIds)
}

internal fun DayOverviewFragment.optimizeDayCoroutine() = OptimizeDayCoroutine(this).run()

internal fun DayOverviewFragment.updateSequenceCoroutine(placeListId: UUID, placeListToPlaceListItemId: UUID,
                                                         firstAffected: Int, lastAffected: Int, increment: Boolean) =
        DayOverviewFragmentUpdateSequence(this, placeListId, placeListToPlaceListItemId, firstAffected, lastAffected, increment).run()

internal suspend fun DayOverviewFragment.loadTourTipsCoroutine(pois: Map<Int, GuideLocation>, context: Context, language: Language) =
        loadTourTips(pois, context, language)

internal fun DayOverviewFragment.addPlaceFromSearchCoroutine() = onAddPlaceFromSearchBlock()

internal fun DayOverviewFragment.onAddPlaceFromSearchUi() = openPoiSearch()

internal fun DayOverviewFragment.showBookingDialog(location: GuideLocation, bookingUrl: String) =
        BookingDialogTask(this, location, bookingUrl).show()

/* The UI steps of RefreshListTask. */

internal fun notifyTripMissing(fragment: DayOverviewFragment) = FinishFragment(RefreshListCoroutine(fragment)).run()

internal fun refreshViewAfterUpdate(fragment: DayOverviewFragment) = PlaceListUpdate(RefreshListCoroutine(fragment)).run()

internal fun notifyDayMissing(fragment: DayOverviewFragment) = FinishFragmentOnError(RefreshListCoroutine(fragment)).run()

internal fun updateDayOverviewView(fragment: DayOverviewFragment, items: List<Any>, showTourCard: Boolean) =
        ApplyRefreshedItems(RefreshListCoroutine(fragment), ArrayList(items), showTourCard).run()
