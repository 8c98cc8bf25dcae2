package com.garsavex.activities.tripplanner;

/**
 * Posted when linking the lists of nobody to the signed-in user failed.
 */
public class PlaceListLinkingFailedEvent {

    public PlaceListLinkingFailedEvent() {
    }
}
