package com.caltavia.ttplugins.adproviders.rvs;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo;

/**
 * Holds the primary and fallback ads of one load under an index; either may be null.
 */
public final class RewardedLoadResult {
    public final int index;
    public final TTPLoadedAdInfo primaryAd;
    public final TTPLoadedAdInfo fallbackAd;

    public RewardedLoadResult(int index, TTPLoadedAdInfo primaryAd, TTPLoadedAdInfo fallbackAd) {
        this.index = index;
        this.primaryAd = primaryAd;
        this.fallbackAd = fallbackAd;
    }
}
