package com.caltavia.ttplugins.cloudx.bridge;

public interface CloudXBridgeListener {
    void onAdLoaded();

    void onAdLoadFailed(int cloudxErrorCode, String message);

    void onAdShown(String placementName);

    void onAdShowFailed(String message);

    void onAdClicked();

    void onAdClosed();

    /**
     * Amount is a boxed Double, so unboxing a null value would throw NullPointerException.
     */
    void onRevenue(Double amount, String currency, String network);

    void onRevenueDetailed(Double amount, String currency, String network, String placement);
}
