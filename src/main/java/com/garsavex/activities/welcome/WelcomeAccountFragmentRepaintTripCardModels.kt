/*
 * Builds card models for trips by creating a CreatePlaceListCardModelsTask and invoking its call
 * directly, so the result returns here.
 */
package com.garsavex.activities.welcome

import android.content.Context
import com.garsavex.activities.tripplanner.CreatePlaceListCardModelsTask
import com.garsavex.activities.tripplanner.PlaceListCardModel
import com.garsavex.models.PlaceList

/**
 * The task receives the context argument, not one taken from the fragment.
 */
private suspend fun WelcomeAccountFragment.repaintTripCardModels(
    context: Context,
    trips: List<PlaceList>
): List<PlaceListCardModel> = CreatePlaceListCardModelsTask(trips, context).call()
