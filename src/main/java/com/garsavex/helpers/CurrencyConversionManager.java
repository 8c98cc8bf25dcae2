package com.garsavex.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts amounts to euros with the rates of {@link ExchangeRatesManager}.
 */
public final class CurrencyConversionManager {

    private static final CurrencyConversionManager INSTANCE = new CurrencyConversionManager();

    private CurrencyConversionManager() {
    }

    public static CurrencyConversionManager getInstance() {
        return INSTANCE;
    }

    /**
     * The amount in euros.
     *
     * @throws IllegalArgumentException for a missing currency code
     * @throws UnsupportedOperationException when no rate for the currency is known
     */
    public BigDecimal toEuro(String currencyCode, double amount) {
        if (StringUtils.isEmptyString(currencyCode)) {
            throw new IllegalArgumentException("No currency given");
        }
        if ("EUR".equalsIgnoreCase(currencyCode)) {
            return BigDecimal.valueOf(amount);
        }
        final BigDecimal rate = ExchangeRatesManager.getInstance().getEuroRate(currencyCode);
        if (rate == null) {
            throw new UnsupportedOperationException("No exchange rate for " + currencyCode);
        }
        return BigDecimal.valueOf(amount).divide(rate, 4, RoundingMode.HALF_UP);
    }
}
