/*
 * Relays events from the real banner source to the controller: load results go to its load
 * listener tagged REAL, and impression-level revenue data goes to its ILRD listener.
 */
package com.caltavia.ttplugins.banners.control;

import android.util.Log;

import com.caltavia.ttplugins.banners.control.interfaces.BannerSourceType;
import com.caltavia.ttplugins.banners.interfaces.BannerIlrdListener;

/**
 * Real banners listener implementation
 */
public final class RealBannersListener {
    public final BannersController controller;

    public RealBannersListener(BannersController controller) {
        this.controller = controller;
    }

    public void onRealBannersLoaded(boolean success) {
        Log.d("BannersController", "realBannersSource.onLoad:: success = " + success);
        controller.loadListener.onSourceLoad(success, BannerSourceType.REAL);
    }

    public void onRealBannersIlrd(org.json.JSONObject ilrdData) {
        Log.d("BannersController", "realBannersSource.onILRD:: ilrdData = " + ilrdData);
        // The listener is read once into a local so that the null check and the call use the same
        // reference. When no listener is set, the data is only logged.
        BannerIlrdListener ilrdListener = controller.ilrdListener;
        if (ilrdListener != null) {
            ilrdListener.onIlrd(ilrdData);
        }
    }
}
