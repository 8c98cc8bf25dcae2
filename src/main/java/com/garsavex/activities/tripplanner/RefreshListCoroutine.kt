/*
 * Holds the DayOverviewFragment that the refresh step classes act on.
 */
package com.garsavex.activities.tripplanner

internal class RefreshListCoroutine(val fragment: DayOverviewFragment)
