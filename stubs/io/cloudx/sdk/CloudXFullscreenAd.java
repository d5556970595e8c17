// Stand-in for the CloudX SDK (io.cloudx.sdk): a fullscreen ad (interstitial or rewarded) as
// CloudX.createInterstitial / createRewarded return it. Java, so that Kotlin reads isAdReady both as
// a call and as a property. load() answers later on the main looper with the outcome the run set
// for the ad unit (CloudX.setOutcome). show() fires by itself, in one later main-looper turn:
// displayed, revenue paid, clicked, the reward (rewarded ads: the one CloudX.setOutcome set for the
// unit) and hidden.
package io.cloudx.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CloudXFullscreenAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final CloudXAdFormat format;
    private CloudXAdListener listener;
    private CloudXAdRevenueListener revenueListener;
    private CloudXAd ad;

    CloudXFullscreenAd(String adUnitId, CloudXAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(CloudXAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(CloudXAdRevenueListener listener) {
        revenueListener = listener;
    }

    public boolean isAdReady() {
        return ad != null;
    }

    public void load() {
        main.post(() -> {
            if (listener == null) return;
            Object outcome = CloudX.outcomes.get(adUnitId);
            if (outcome instanceof CloudXAd) {
                CloudXAd fill = (CloudXAd) outcome;
                ad = new CloudXAd(adUnitId, format, fill.getRevenue(), fill.getNetworkName());
                listener.onAdLoaded(ad);
            } else {
                listener.onAdLoadFailed(adUnitId, outcome != null ? (CloudXError) outcome
                        : new CloudXError(new CloudXErrorCode(204), "no outcome set for " + adUnitId));
            }
        });
    }

    public void show(Activity activity) {
        CloudXAd shown = ad;
        ad = null;
        if (shown == null) return;
        main.post(() -> {
            if (listener == null) return;
            listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            listener.onAdClicked(shown);
            if (listener instanceof CloudXRewardedListener) {
                ((CloudXRewardedListener) listener).onUserRewarded(shown, CloudX.rewards.get(adUnitId));
            }
            listener.onAdHidden(shown);
        });
    }

    public void destroy() {
        ad = null;
        listener = null;
        revenueListener = null;
    }
}
