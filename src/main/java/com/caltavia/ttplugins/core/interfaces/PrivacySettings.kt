/*
 * The map may be null, while TTPConsentData's constructor needs a non-null one, so check before
 * building it.
 */
package com.caltavia.ttplugins.core.interfaces

/** The host's privacy settings; the map's keys are listed in TTPConsentData. */
interface PrivacySettings {
    fun getPrivacyMap(): Map<String, Any>?
}
