package com.caltavia.ttplugins.adproviders.interstitials;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo;

/**
 * Holds the primary and fallback ads of one load under an index; the constructor accepts null for
 * either.
 */
public final class InterstitialLoadResult {
    public final int index;
    public final TTPLoadedAdInfo primaryAd;
    public final TTPLoadedAdInfo fallbackAd;

    public InterstitialLoadResult(int index, TTPLoadedAdInfo primaryAd, TTPLoadedAdInfo fallbackAd) {
        this.index = index;
        this.primaryAd = primaryAd;
        this.fallbackAd = fallbackAd;
    }
}
