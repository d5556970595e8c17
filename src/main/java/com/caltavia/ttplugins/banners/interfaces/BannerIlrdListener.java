package com.caltavia.ttplugins.banners.interfaces;

import org.json.JSONObject;

/**
 * Interface for Banner ILRD (Impression Level Revenue Data) callbacks
 */
public interface BannerIlrdListener {
    /**
     * Receives the ILRD JSON unchanged; RealBannersListener skips the call when none is set.
     */
    void onIlrd(JSONObject ilrdData);
}
