package com.caltavia.ttplugins.cloudx.bridge

import android.util.Log
import com.caltavia.ttplugins.cloudx.MediationLoadRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXSdkConfiguration

/**
 * Forwards the SDK-level init result back to [MediationLoadRequest] on the main thread.
 *
 * A failure with one of [CloudXSdkBridge.retryableErrorCodes] is treated as transient: the
 * connectivityRetryPending flag is set so init can be retried once the internet comes back.
 */
class SdkInitListener(
    private val bridge: CloudXSdkBridge,
    private val request: MediationLoadRequest,
) : CloudXInitializationListener {
    override fun onInitialized(sdkConfiguration: CloudXSdkConfiguration) {
        Log.d("TTPCloudXSdkBridge", "initialize: CloudX SDK reported initialized")
        bridge.runOnMain {
            Log.d(
                "TTPCloudXMediationProvider",
                "CloudX initialized in ${System.currentTimeMillis() - request.startTime}ms",
            )
            // SDK is ready — clear the connectivityRetryPending flag, then report success to mediation.
            request.provider.connectivityRetryPending.set(false)
            request.listener.onInit(true)
        }
    }

    override fun onInitializationFailed(error: CloudXError) {
        val retryable = error.code.code in CloudXSdkBridge.retryableErrorCodes
        Log.e(
            "TTPCloudXSdkBridge",
            "initialize: CloudX SDK init failed: ${error.formattedMessage} (retryable=$retryable)",
        )
        bridge.runOnMain {
            val message = error.formattedMessage
            // retryable changes only the log wording here; the connectivityRetryPending flag set below
            // holds the actual state.
            val suffix = if (retryable) ", waiting for the internet to come back"
                else " for this session"
            Log.e(
                "TTPCloudXMediationProvider",
                "CloudX init failed after ${System.currentTimeMillis() - request.startTime}ms: " +
                    "$message — mediation reported failed$suffix",
            )
            // onInit(false) runs before the flag is updated, so the listener still sees the flag's
            // previous value inside the callback. A non-retryable failure clears the flag.
            request.listener.onInit(false)
            request.provider.connectivityRetryPending.set(retryable)
        }
    }
}
