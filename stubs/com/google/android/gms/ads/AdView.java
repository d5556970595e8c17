// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads): a banner view whose load answers
// through its AdListener, later on the main looper, with the outcome AdOutcomes holds for its ad unit;
// a fill is followed by its paid event. A destroyed view answers nothing; pause/resume change nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size is ignored in this stub, unlike the library's AdView, which keeps it for the load
     * and for getAdSize.
     */
    public void setAdSize(AdSize adSize) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        AdOutcomes.load(adUnitId, request, (outcome, info) -> {
            if (destroyed || adListener == null) return;
            responseInfo = info;
            if (outcome.getError() != null) {
                adListener.onAdFailedToLoad(new LoadAdError(outcome.getError(), info));
                return;
            }
            adListener.onAdLoaded();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(outcome.paidValue());
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}
