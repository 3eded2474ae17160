/*
 * Holds a currency code and a numeric amount. The amount is stored as a double but is read back
 * only as formatted text through getAmmount.
 */
package com.calviria.sociomall.domain;

import java.io.Serializable;
import java.util.Locale;

/**
 * Price of an application: a currency code (never null, "" by default) and an amount. Serializable
 * because Application parcels its prices with writeSerializable.
 */
public class Price implements Serializable {

    private static final long serialVersionUID = 1L;

    private String currency = "";
    private double ammount;

    public Price() {}

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the amount with two decimals, for example 2.5 gives "2.50".
     */
    public String getAmmount() {
        // Locale.US keeps a dot as the decimal separator on any device locale, and %.2f rounds to
        // two places, so 3.456 gives "3.46".
        return String.format(Locale.US, "%.2f", ammount);
    }

    public void setAmmount(double ammount) {
        this.ammount = ammount;
    }
}
