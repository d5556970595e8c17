/*
 * Callbacks a CloudX bridge uses to report an ad's lifecycle: load, show, click, close, revenue
 * and earned reward. Failures carry a message, and the revenue values are boxed Doubles.
 */
package com.caltavia.ttplugins.cloudx.bridge;

public interface CloudXBridgeListener {
    void onAdLoaded(Double revenue, String networkName, String adFormat, String adUnitId);

    void onAdLoadFailed(String message);

    void onAdShown();

    void onAdShowFailed(String message);

    void onAdClicked();

    void onAdClosed();

    void onRevenue(Double amount, String precision, String network);

    void onAdEarnedReward(int amount, String label);
}
