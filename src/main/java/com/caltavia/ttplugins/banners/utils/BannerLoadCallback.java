/*
 * Callback that receives the resulting banner load state once loading completes.
 */
package com.caltavia.ttplugins.banners.utils;

public interface BannerLoadCallback {
    void onComplete(BannerLoadState state);
}
