/*
 * Passed with the primary platform name to arbitrate and reportPrimaryRevenue.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/** The kind of bid the primary mediation puts to the arbiter. */
enum class TTPArbiterBidType {
    ADMOB,
    CUSTOM,
}
