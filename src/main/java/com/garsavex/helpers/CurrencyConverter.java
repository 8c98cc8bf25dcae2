package com.garsavex.helpers;

import java.util.Currency;

/**
 * Currency constants.
 */
public final class CurrencyConverter {

    public static final Currency CURRENCY_EUR = Currency.getInstance("EUR");

    private CurrencyConverter() {
    }
}
