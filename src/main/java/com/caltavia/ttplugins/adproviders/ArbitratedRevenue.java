/*
 * Immutable value holding one primary revenue amount, with equality and hashing based on the exact
 * double value.
 */
package com.caltavia.ttplugins.adproviders;

/**
 * Arbitrated revenue structure
 */
public final class ArbitratedRevenue {
    public final double primaryRevenue;

    public ArbitratedRevenue(double primaryRevenue) {
        this.primaryRevenue = primaryRevenue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArbitratedRevenue)) return false;
        
        ArbitratedRevenue that = (ArbitratedRevenue) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==, and
        // Double.hashCode follows the same rules, so equal objects hash alike.
        return Double.compare(primaryRevenue, that.primaryRevenue) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(primaryRevenue);
    }

    @Override
    public String toString() {
        return "TTPArbitratedRevenue(primaryRevenue=" + primaryRevenue + ")";
    }
}
