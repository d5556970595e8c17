/*
 * Carries one paid event's revenue: the four constructor values are final, while rawRevenue and
 * adUnitId are filled in later through setters and stay null until then.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** Impression level revenue data of one paid event. */
public final class TTPILRDData {
    /**
     * A float keeps only about seven significant digits, whereas rawRevenue is held as a Double.
     */
    private final float revenue;
    private final String currency;
    private final String precision;
    private final String responseId;
    private Double rawRevenue;
    private String adUnitId;

    public TTPILRDData(float revenue, String currency, String precision, String responseId) {
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
        this.responseId = responseId;
    }

    public float getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrecision() {
        return precision;
    }

    public String getResponseId() {
        return responseId;
    }

    /** The revenue before any cap, or null when only the capped revenue is known. */
    public Double getRawRevenue() {
        return rawRevenue;
    }

    public void setRawRevenue(Double rawRevenue) {
        this.rawRevenue = rawRevenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        // Prints every field, with nulls shown as "null", for logging.
        return "TTPILRDData(revenue=" + revenue + ", rawRevenue=" + rawRevenue + ", currency=" + currency
                + ", precision=" + precision + ", responseId=" + responseId + ", adUnitId=" + adUnitId + ")";
    }
}
