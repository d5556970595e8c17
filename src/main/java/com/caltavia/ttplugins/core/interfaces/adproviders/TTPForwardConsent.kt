/*
 * Implementations get a Context and the already parsed consent flags, so they never read the raw
 * privacy map.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import android.content.Context
import com.caltavia.ttplugins.core.common.TTPConsentData

/** Passes the user's privacy choices on to an ad SDK. */
interface TTPForwardConsent {
    fun setConsent(context: Context, consentData: TTPConsentData)
}
