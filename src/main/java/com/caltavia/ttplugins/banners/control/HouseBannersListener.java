/*
 * Receives the house banner source's load result, logs it, and passes it to the controller's load
 * listener tagged with the HOUSE source type so the controller can tell which source finished.
 */
package com.caltavia.ttplugins.banners.control;

import android.util.Log;

import com.caltavia.ttplugins.banners.control.interfaces.BannerSourceType;

/**
 * HouseBannersSource listener implementation
 */
public final class HouseBannersListener {
    public final BannersController controller;

    public HouseBannersListener(BannersController controller) {
        this.controller = controller;
    }

    public void onHouseBannersLoaded(boolean success) {
        Log.d("BannersController", "houseBannersSource.onLoad:: success = " + success);
        controller.loadListener.onSourceLoad(success, BannerSourceType.HOUSE);
    }
}
