/*
 * Takes the child-directed, under-age and test-device settings and starts the init, which reports
 * success or failure as one Boolean through a single-method listener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/** A mediation SDK that has to be initialized before its ads load. */
interface TTPMediationProvider {
    fun setMobileAsConfig(
        tagForChildDirectedTreatment: Boolean,
        tagForUnderAgeOfConsent: Boolean,
        testDevices: List<String>?,
    )

    fun initializeMediation(listener: TTPMediationProviderListener)

    fun interface TTPMediationProviderListener {
        fun onInit(success: Boolean)
    }
}
