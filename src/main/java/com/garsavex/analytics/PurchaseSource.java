package com.garsavex.analytics;

/**
 * Where a purchase screen was opened from; passed along to the purchase analytics.
 */
public enum PurchaseSource {
    GUIDE_PURCHASE,
    PACKAGE_PURCHASE,
    PHRASEBOOK,
    SALES_PUSH,
    UPSELL_INTENT,
    WELCOME
}
