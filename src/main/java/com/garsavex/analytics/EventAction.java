package com.garsavex.analytics;

/**
 * The option a user picked in an app-rating prompt (no prompt reports one yet).
 */
public enum EventAction {
}
