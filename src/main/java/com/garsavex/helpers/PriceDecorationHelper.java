package com.garsavex.helpers;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Formats prices for display in the device's locale.
 */
public final class PriceDecorationHelper {

    private PriceDecorationHelper() {
    }

    /**
     * The price in the currency (ISO code), rounded with the mode to the currency's fraction
     * digits. With dropZeroFraction a whole amount shows no fraction ("€ 5" instead of "€ 5.00").
     * An unknown currency code is written after the number.
     */
    public static String formatPrice(double price, String currencyCode, RoundingMode roundingMode, boolean dropZeroFraction) {
        Currency currency = null;
        try {
            currency = currencyCode != null ? Currency.getInstance(currencyCode.trim().toUpperCase(Locale.US)) : null;
        } catch (IllegalArgumentException e) {
            TwLog.w(PriceDecorationHelper.class, "Unknown currency " + currencyCode);
        }
        final int fractionDigits = currency != null && currency.getDefaultFractionDigits() >= 0 ? currency.getDefaultFractionDigits() : 2;
        final BigDecimal rounded = BigDecimal.valueOf(price).setScale(fractionDigits, roundingMode);
        final boolean whole = rounded.stripTrailingZeros().scale() <= 0;
        final NumberFormat format = currency != null ? NumberFormat.getCurrencyInstance(Locale.getDefault()) : NumberFormat.getNumberInstance(Locale.getDefault());
        if (currency != null) {
            format.setCurrency(currency);
        }
        final int digits = dropZeroFraction && whole ? 0 : fractionDigits;
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(roundingMode);
        final String formatted = format.format(rounded);
        return currency != null ? formatted : formatted + (currencyCode != null ? " " + currencyCode : "");
    }

    /**
     * A euro price shown in the currency of the device's locale when an exchange rate is known,
     * otherwise in euros (rounded down).
     */
    public static String formatEuroPriceAsLocal(double euroPrice, Context context, boolean dropZeroFraction) {
        String localCode = "EUR";
        try {
            localCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            // no currency for the locale's country: stay with euros
        }
        final BigDecimal rate = ExchangeRatesManager.getInstance().getEuroRate(localCode);
        if (rate == null || "EUR".equals(localCode)) {
            return formatPrice(euroPrice, "EUR", RoundingMode.FLOOR, dropZeroFraction);
        }
        return formatPrice(BigDecimal.valueOf(euroPrice).multiply(rate).doubleValue(), localCode, RoundingMode.FLOOR, dropZeroFraction);
    }
}
