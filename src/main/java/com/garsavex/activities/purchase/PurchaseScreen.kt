package com.garsavex.activities.purchase

/**
 * Marks the screens that sell guides and packages.
 */
interface PurchaseScreen
