package com.garsavex.activities.tripplanner;

/**
 * Posted after the lists of nobody were linked to the signed-in user.
 */
public class PlaceListLinkingSuccessfulEvent {

    public PlaceListLinkingSuccessfulEvent() {
    }
}
