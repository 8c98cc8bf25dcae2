package com.garsavex.analytics;

/**
 * The option a user picked in an app-rating prompt: its positive, negative and neutral button.
 */
public enum EventAction {
    RATE_NOW,
    NO_THANKS,
    LATER
}
