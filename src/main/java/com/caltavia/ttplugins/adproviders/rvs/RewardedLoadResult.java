package com.caltavia.ttplugins.adproviders.rvs;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo;

/**
 * Holds the primary and fallback ads of one load under the epoch it was captured in; either may
 * be null.
 */
public final class RewardedLoadResult {
    public final int epoch;
    public final TTPLoadedAdInfo primaryAd;
    public final TTPLoadedAdInfo fallbackAd;

    public RewardedLoadResult(int epoch, TTPLoadedAdInfo primaryAd, TTPLoadedAdInfo fallbackAd) {
        this.epoch = epoch;
        this.primaryAd = primaryAd;
        this.fallbackAd = fallbackAd;
    }
}
