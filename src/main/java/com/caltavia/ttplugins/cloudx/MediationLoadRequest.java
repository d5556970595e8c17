package com.caltavia.ttplugins.cloudx;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider;

public final class MediationLoadRequest {
    /**
     * Bundles a load's start time, ad unit and listener into one immutable record; no field is
     * validated.
     */
    public final long startTime;
    public final CloudXMediationProvider adUnit;
    public final TTPMediationProvider.TTPMediationProviderListener listener;

    public MediationLoadRequest(long startTime, CloudXMediationProvider adUnit,
                                TTPMediationProvider.TTPMediationProviderListener listener) {
        this.startTime = startTime;
        this.adUnit = adUnit;
        this.listener = listener;
    }
}
