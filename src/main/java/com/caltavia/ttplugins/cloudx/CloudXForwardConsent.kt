package com.caltavia.ttplugins.cloudx

import android.content.Context
import android.util.Log

import com.caltavia.ttplugins.cloudx.bridge.CloudXSdkBridge
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent

/**
 * Forwards user privacy choices to the CloudX SDK as its `doNotSell` (CCPA) or
 * `hasUserConsent` flag. When neither applies, nothing is forwarded and the SDK reads the
 * IAB strings itself.
 */
class CloudXForwardConsent(
    private val bridge: CloudXSdkBridge,
) : TTPForwardConsent {

    override fun setConsent(context: Context, consentData: TTPConsentData) {
        Log.d(
            TAG,
            "setConsent: gotConsent=${consentData.gotConsent()}" +
                " ccpa=${consentData.isCcpaJurisdiction}" +
                " shouldSetProvidersConsent=${consentData.shouldSetProvidersConsent()}"
        )
        // CCPA takes precedence: inside a CCPA jurisdiction only doNotSell is sent, and
        // hasUserConsent is never set, even when shouldSetProvidersConsent() is true.
        if (consentData.isCcpaJurisdiction) {
            // hasUserConsent=true ⇔ doNotSell=false
            val doNotSell = !consentData.gotConsent()
            Log.d(TAG, "setConsent: applying doNotSell=$doNotSell")
            bridge.setDoNotSell(doNotSell)
            return
        }
        // Reached only outside CCPA. The same gotConsent() value goes to the SDK unchanged, so
        // false explicitly withholds consent rather than leaving it unset.
        if (consentData.shouldSetProvidersConsent()) {
            val hasUserConsent = consentData.gotConsent()
            Log.d(TAG, "setConsent: applying hasUserConsent=$hasUserConsent")
            bridge.setHasUserConsent(hasUserConsent)
            return
        }
        Log.d(
            TAG,
            "setConsent: no explicit consent forwarded — IAB strings are read by the SDK directly"
        )
    }

    private companion object {
        const val TAG = "TTPCloudXForwardConsent"
    }
}
