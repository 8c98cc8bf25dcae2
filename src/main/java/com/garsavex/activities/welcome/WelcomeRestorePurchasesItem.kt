package com.garsavex.activities.welcome

/**
 * Marker item of the welcome list (one row of its own layout).
 */
class WelcomeRestorePurchasesItem
