package com.garsavex.helpers;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The exchange rates from the euro that the server config brings, as "USD:1.1,GBP:0.85" (a rate
 * is how many units of the currency one euro buys).
 */
public final class ExchangeRatesManager {

    private static final ExchangeRatesManager INSTANCE = new ExchangeRatesManager();

    private volatile Map<String, BigDecimal> mEuroRates = Collections.emptyMap();

    private ExchangeRatesManager() {
    }

    public static ExchangeRatesManager getInstance() {
        return INSTANCE;
    }

    /** Replaces the stored rates with those of the list; malformed entries are skipped. */
    public void parseAndStoreEuroExchangeRates(String csv) {
        final Map<String, BigDecimal> rates = new HashMap<>();
        for (String entry : StringUtils.split(csv, ',')) {
            final String[] pair = StringUtils.split(entry.trim(), ':');
            if (pair.length != 2) {
                continue;
            }
            try {
                final BigDecimal rate = new BigDecimal(pair[1].trim());
                if (rate.signum() > 0) {
                    rates.put(pair[0].trim().toUpperCase(Locale.US), rate);
                }
            } catch (NumberFormatException e) {
                TwLog.w(getClass(), "Skipping bad exchange rate: " + entry);
            }
        }
        rates.put("EUR", BigDecimal.ONE);
        mEuroRates = Collections.unmodifiableMap(rates);
    }

    /** How many units of the currency one euro buys, or null when unknown. */
    public BigDecimal getEuroRate(String currencyCode) {
        return currencyCode == null ? null : mEuroRates.get(currencyCode.toUpperCase(Locale.US));
    }
}
