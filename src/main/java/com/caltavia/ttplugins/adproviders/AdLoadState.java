package com.caltavia.ttplugins.adproviders;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Init state of both mediations: whether the primary is ready, and whether CloudX's init has
 * started, made CloudX ready or failed.
 */
public final class AdLoadState {
    public final boolean enabled;
    public volatile boolean primaryReady;
    public volatile boolean cloudXReady;
    public volatile boolean cloudXInitStarted;
    public volatile boolean cloudXInitFailed;
    /**
     * Copy-on-write lets listeners be iterated while others are added or removed, without
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<Runnable> listeners;

    public AdLoadState(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList<>();
    }

    /** The primary mediation is ready to cache (AdMob has no init call here: the program marks it). */
    public void setPrimaryReady() {
        primaryReady = true;
        notifyListeners();
    }

    /** Starts CloudX's init and records its result: ready, or failed. */
    public void startCloudXInit(TTPMediationProvider provider) {
        cloudXInitStarted = true;
        notifyListeners();
        provider.initializeMediation(success -> {
            if (success) cloudXReady = true; else cloudXInitFailed = true;
            notifyListeners();
        });
    }

    private void notifyListeners() {
        for (Runnable listener : listeners) listener.run();
    }
}
