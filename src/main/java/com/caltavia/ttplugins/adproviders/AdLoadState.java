package com.caltavia.ttplugins.adproviders;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AdLoadState {
    public final boolean enabled;
    public volatile boolean isLoading;
    public volatile boolean isShowing;
    public volatile boolean isDestroyed;
    /**
     * Copy-on-write lets listeners be iterated while others are added or removed, without
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList listeners;

    public AdLoadState(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList<>();
    }
}
