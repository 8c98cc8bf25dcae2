package com.garsavex.activities.tripplanner

/**
 * Posted after the trips were synced with the server and the local data was updated.
 */
class TripSyncSuccessfulEvent
