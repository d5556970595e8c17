package com.caltavia.ttplugins.cloudx.bridge

import android.util.Log
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult

/**
 * Bridges the arbiter completion callback to a `(String?) -> Unit` continuation.
 *
 * The callback receives the platform name of the winning bid ("cloudx" or the primary platform),
 * or `null` if there was no winner.
 */
class ArbiterResultListener(
    private val bridge: CloudXSdkBridge,
    private val callback: (String?) -> Unit,
) : CloudXArbiterListener {
    override fun onCompleted(result: CloudXArbiterResult) {
        // CloudXArbiterPlatform.NONE means "no winner". CLOUDX is mapped explicitly; for any
        // other platform we forward CloudXArbiterResult.platformName verbatim.
        val winner: String? = when (result.platform) {
            CloudXArbiterPlatform.CLOUDX -> "cloudx"
            CloudXArbiterPlatform.NONE -> null
            else -> result.platformName
        }
        Log.d(
            "TTPCloudXSdkBridge",
            "arbitrate: SDK result platform=${result.platform} platformName=${result.platformName} " +
                "-> winner=$winner",
        )
        // Posted through runOnMain, so the continuation always runs on the main thread, whatever
        // thread the SDK completes on; the log line comes first.
        bridge.runOnMain { callback(winner) }
    }
}
