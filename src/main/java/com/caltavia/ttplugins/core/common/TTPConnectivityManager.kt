/*
 * Modules subscribe with a lambda taking one Boolean; the interface offers no way to remove a
 * listener.
 */
package com.caltavia.ttplugins.core.common

/** The host's connectivity service: tells its listeners when the internet comes and goes. */
interface TTPConnectivityManager {
    fun addListener(listener: (connected: Boolean) -> Unit)
}
