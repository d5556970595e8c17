/*
 * Lets modules fetch a named JSON section of the host's plugin configuration, or null.
 */
package com.caltavia.ttplugins.core.common

import org.json.JSONObject

/** The host's configuration service: the named sections of the plugin configuration. */
interface TTPConfiguration {
    fun getConfiguration(name: String): JSONObject?
}
