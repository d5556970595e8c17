package com.caltavia.ttplugins.adproviders.interstitials;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo;

/**
 * Holds the primary and fallback ads of one load under the epoch it was captured in; the
 * constructor accepts null for either.
 */
public final class InterstitialLoadResult {
    public final int epoch;
    public final TTPLoadedAdInfo primaryAd;
    public final TTPLoadedAdInfo fallbackAd;

    public InterstitialLoadResult(int epoch, TTPLoadedAdInfo primaryAd, TTPLoadedAdInfo fallbackAd) {
        this.epoch = epoch;
        this.primaryAd = primaryAd;
        this.fallbackAd = fallbackAd;
    }
}
