/*
 * Decides whether and when the CloudX SDK is initialized for a mediation listener.
 * initializeMediation goes further only when an app key is present, and it accepts a single call.
 * It then runs an init gate at once if the parser config is already resolved, or later from a
 * listener registered on the parser. The gate reports onInit(false) when the config is disabled
 * and otherwise calls initSdk, which records the listener. A connectivity callback registered at
 * construction reuses that recorded listener to run initSdk again when a retry is pending and the
 * network is back.
 */
package com.caltavia.ttplugins.cloudx

import android.content.Context
import android.util.Log

import com.caltavia.ttplugins.cloudx.bridge.CloudXSdkBridge
import com.caltavia.ttplugins.cloudx.config.CloudXConfigListener
import com.caltavia.ttplugins.cloudx.config.CloudXConfigParser
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider

import java.util.concurrent.atomic.AtomicBoolean

/**
 * CloudX mediation provider.
 *
 * Initializes the CloudX SDK once the remote config is resolved, unless `disableCloudX` is set,
 * and can retry the init when connectivity comes back.
 */
class CloudXMediationProvider(
    private val bridge: CloudXSdkBridge,
    private val config: CloudXConfigParser,
    registerConnectivityListener: (onChange: (Boolean) -> Unit) -> Unit,
    private val contextProvider: () -> Context?,
) : TTPMediationProvider {

    /** Listener of the latest SDK init, reused when the init is retried on connectivity return. */
    @Volatile
    private var listener: TTPMediationProvider.TTPMediationProviderListener? = null

    /**
     * Set by the first call with a non-empty app key, so later calls return without notifying
     * their listener; calls with an empty key never set it and each report onInit(false).
     */
    private val initCalled = AtomicBoolean(false)
    /**
     * Shared by the inline gate and gateAndInit, so the disabled check and the SDK init run at
     * most once, whichever path gets there first.
     */
    private val gatePassed = AtomicBoolean(false)
    /**
     * onConnectivityChanged clears it with compareAndSet, so a single connectivity event consumes
     * it and triggers at most one retry each time it is set.
     */
    internal val connectivityRetryPending = AtomicBoolean(false)

    init {
        // Registered during construction, so the callback can fire before any init; if listener is
        // still null, a pending flag is cleared and no retry happens.
        registerConnectivityListener(::onConnectivityChanged)
    }

    private fun onConnectivityChanged(connected: Boolean) {
        if (connected && connectivityRetryPending.compareAndSet(true, false)) {
            listener?.let { retained ->
                Log.d(TAG, "onConnectivityChanged: internet is back — initializing CloudX again")
                TTPBreadCrumbs.writeBreadCrumb("mediationInitRetry: CloudX")
                initSdk(retained)
            }
        }
    }

    override fun setMobileAsConfig(
        tagForChildDirectedTreatment: Boolean,
        tagForUnderAgeOfConsent: Boolean,
        testDevices: List<String>?,
    ) {
        // Both flags and testDevices are only logged; the CloudX SDK receives none of them.
        Log.d(
            TAG,
            "setMobileAsConfig: tagForChildDirectedTreatment=$tagForChildDirectedTreatment " +
                "isUA=$tagForUnderAgeOfConsent — no matching CloudX SDK configuration, nothing forwarded",
        )
    }

    override fun initializeMediation(listener: TTPMediationProvider.TTPMediationProviderListener) {
        val appKey = config.appKey
        val enabled = appKey.isNotEmpty()
        if (enabled) {
            // getAndSet marks the call before the gate runs, so a second call made while the
            // config is still pending is also dropped.
            if (initCalled.getAndSet(true)) {
                Log.d(TAG, "initializeMediation: already called — ignoring duplicate call")
                return
            }
            // Run the init gate now if the config is already resolved, otherwise register a
            // listener on the parser that runs it once the config arrives.
            if (config.resolved) {
                Log.d(
                    TAG,
                    "initializeMediation: remote config already resolved — running init gate",
                )
                // Same check as in gateAndInit; it stops this inline path if a parser listener has
                // already passed the gate.
                if (gatePassed.getAndSet(true)) {
                    Log.d(TAG, "gateAndInit: gate already passed — skipping")
                    return
                }
                if (config.disabled) {
                    Log.d(
                        TAG,
                        "gateAndInit: disableCloudX is set — CloudX resolved as disabled, SDK never initialized",
                    )
                    listener.onInit(false)
                    return
                }
                Log.d(TAG, "gateAndInit: disableCloudX=false — proceeding with SDK init")
                TTPBreadCrumbs.writeBreadCrumb("mediationInit: CloudX")
                initSdk(listener)
            } else {
                // Inside this lambda, this is the enclosing provider, which gateAndInit needs to
                // reach its flags and config.
                val configListener = CloudXConfigListener { gateAndInit(this, listener) }
                if (!config.listeners.contains(configListener)) {
                    config.listeners.add(configListener)
                }
            }
        } else {
            Log.d(
                TAG,
                "initializeMediation: cloudX app/format keys missing — staying dormant",
            )
            listener.onInit(false)
        }
    }

    private fun initSdk(initListener: TTPMediationProvider.TTPMediationProviderListener) {
        val enabled = config.appKey.isNotEmpty()
        Log.d(TAG, "initialize: initializing CloudX SDK, appKeySet=$enabled")
        // Stored before the bridge call so that a later connectivity retry notifies this same
        // listener.
        listener = initListener
        // The start time goes into the request together with the provider and the listener.
        val startTime = System.currentTimeMillis()
        bridge.initialize(
            context = contextProvider(),
            appKey = config.appKey,
            request = MediationLoadRequest(startTime, this, initListener),
        )
    }

    private companion object {
        private const val TAG = "TTPCloudXMediationProvider"

        /**
         * Runs the init gate once:
         *  - returns if the gate has already passed,
         *  - calls `listener.onInit(false)` when `disableCloudX` is set, without touching the SDK,
         *  - otherwise initializes the SDK.
         */
        fun gateAndInit(
            mediationProvider: CloudXMediationProvider,
            listener: TTPMediationProvider.TTPMediationProviderListener,
        ) {
            Log.d(TAG, "initializeMediation: config change received — running init gate")
            if (mediationProvider.gatePassed.getAndSet(true)) {
                Log.d(TAG, "gateAndInit: gate already passed — skipping")
                return
            }
            if (mediationProvider.config.disabled) {
                Log.d(
                    TAG,
                    "gateAndInit: disableCloudX is set — CloudX resolved as disabled, SDK never initialized",
                )
                listener.onInit(false)
                return
            }
            Log.d(TAG, "gateAndInit: disableCloudX=false — proceeding with SDK init")
            TTPBreadCrumbs.writeBreadCrumb("mediationInit: CloudX")
            mediationProvider.initSdk(listener)
        }
    }
}
