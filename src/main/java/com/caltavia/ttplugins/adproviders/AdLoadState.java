package com.caltavia.ttplugins.adproviders;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Init state of both mediations: isLoading = primary ready, isShowing = CloudX ready,
 * isStarted = CloudX init started, isTornDown = CloudX init failed.
 */
public final class AdLoadState {
    public final boolean enabled;
    public volatile boolean isLoading;
    public volatile boolean isShowing;
    public volatile boolean isStarted;
    public volatile boolean isTornDown;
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
        isLoading = true;
        notifyListeners();
    }

    /** Starts CloudX's init and records its result: ready, or failed. */
    public void startCloudXInit(TTPMediationProvider provider) {
        isStarted = true;
        notifyListeners();
        provider.initializeMediation(success -> {
            if (success) isShowing = true; else isTornDown = true;
            notifyListeners();
        });
    }

    private void notifyListeners() {
        for (Runnable listener : listeners) listener.run();
    }
}
