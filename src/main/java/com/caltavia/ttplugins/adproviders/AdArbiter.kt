/*
 * Declares a single-method contract for choosing between a primary and a fallback loaded ad. The
 * choice is delivered through a callback rather than returned.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

/** Picks which of two loaded ads is shown; [onDecided] may be called later, on any thread. */
fun interface AdArbiter {
    fun decide(
        adType: TTPAdType,
        primaryAd: TTPLoadedAdInfo?,
        fallbackAd: TTPLoadedAdInfo?,
        onDecided: (MediationSource) -> Unit,
    )
}
