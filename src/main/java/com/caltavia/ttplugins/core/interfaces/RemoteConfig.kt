/*
 * Modules check isEnabled and register a Listener, which receives the remote config JSON, possibly
 * null, on every pass.
 */
package com.caltavia.ttplugins.core.interfaces

import org.json.JSONObject

/** The host's remote config service. */
interface RemoteConfig {
    val isEnabled: Boolean

    /** Registers listener for every remote config pass. */
    fun addListener(listener: Listener)

    fun interface Listener {
        fun onRemoteConfigReady(configJson: JSONObject?)
    }
}
