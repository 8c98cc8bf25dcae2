package com.garsavex.activities.tripplanner

/**
 * Posted when a trip sync failed: the API response [code] (0 when there was none) and the server's
 * message for the user, if any.
 */
class TripSyncFailedEvent(val code: Int, val errorMessage: String?)
