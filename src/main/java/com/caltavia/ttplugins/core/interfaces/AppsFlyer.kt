/*
 * Exposes the host's attribution choice and an AppsFlyer id that may be null.
 */
package com.caltavia.ttplugins.core.interfaces

/** The host's AppsFlyer service. */
interface AppsFlyer {
    /** Whether the app attributes through Adjust rather than AppsFlyer. */
    val isAdjustIncluded: Boolean

    fun getAppsflyerId(): String?
}
