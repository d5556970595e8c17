package com.caltavia.ttplugins.cloudx;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider;

public final class MediationLoadRequest {
    /**
     * Bundles a load's start time, mediation provider and listener into one immutable record; no
     * field is validated.
     */
    public final long startTime;
    public final CloudXMediationProvider provider;
    public final TTPMediationProvider.TTPMediationProviderListener listener;

    public MediationLoadRequest(long startTime, CloudXMediationProvider provider,
                                TTPMediationProvider.TTPMediationProviderListener listener) {
        this.startTime = startTime;
        this.provider = provider;
        this.listener = listener;
    }
}
