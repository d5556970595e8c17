// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only the members this project calls.
// A run sets what each ad unit answers with AdOutcomes.setOutcome(adUnitId, Outcome(...)); a unit with
// no outcome fails to load. Loads answer later on the main looper. Showing a full-screen ad posts, in
// order: shown, the paid event, the reward (rewarded ads) and the dismissal, so a shown ad is dismissed
// by itself. A banner's fill is followed by its paid event.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object AdOutcomes {
    /** [error] null fills, else loads fail with it; [adValue] is the "ad_value" response extra (USD). */
    class Outcome(
        val error: String? = null,
        val adValue: Double? = null,
        val adapterClassName: String = "com.google.ads.mediation.admob.AdMobAdapter",
        val adSourceName: String = "AdMob Network",
        val paidMicros: Long = Math.round((adValue ?: 0.0) * 1_000_000),
        val rewardAmount: Int = 1,
        val rewardType: String = "coins",
    ) {
        fun paidValue() = AdValue(AdValue.PrecisionType.PRECISE, paidMicros, "USD")
    }

    fun interface Answer {
        fun onAnswer(outcome: Outcome, info: ResponseInfo)
    }

    private val outcomes = ConcurrentHashMap<String, Outcome>()

    /** Every load request so far: ad unit id and request. */
    val requests: MutableList<Pair<String, AdRequest>> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun setOutcome(adUnitId: String, outcome: Outcome) {
        outcomes[adUnitId] = outcome
    }

    /** Records the request and answers later on the main looper. */
    @JvmStatic
    fun load(adUnitId: String?, request: AdRequest, answer: Answer) {
        requests += adUnitId.orEmpty() to request
        val outcome = outcomes[adUnitId.orEmpty()] ?: Outcome(error = "No outcome set for $adUnitId")
        val info = if (outcome.error != null) ResponseInfo(null, null, null, Bundle()) else ResponseInfo(
            UUID.randomUUID().toString(), outcome.adapterClassName,
            AdapterResponseInfo(outcome.adapterClassName, outcome.adSourceName, "$adUnitId-source", 0L),
            Bundle().apply { outcome.adValue?.let { putDouble("ad_value", it) } },
        )
        Handler(Looper.getMainLooper()).post { answer.onAnswer(outcome, info) }
    }

    /** Presents a full-screen ad: shown, paid, [reward], dismissed, posted on the main looper. */
    fun present(outcome: Outcome, callback: FullScreenContentCallback?, paid: OnPaidEventListener?, reward: (() -> Unit)?) {
        Handler(Looper.getMainLooper()).post {
            callback?.onAdShowedFullScreenContent()
            paid?.onPaidEvent(outcome.paidValue())
            reward?.invoke()
            callback?.onAdDismissedFullScreenContent()
        }
    }
}

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = extras[adapterClass]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply { extras[adapterClass] = networkExtras }
        fun build() = AdRequest(extras)
    }
}

class AdValue(val precisionType: Int, val valueMicros: Long, val currencyCode: String) {
    /**
     * Has no UNKNOWN (0) here, unlike the SDK, whose precision constants start at UNKNOWN = 0.
     */
    object PrecisionType {
        const val ESTIMATED = 1
        const val PUBLISHER_PROVIDED = 2
        const val PRECISE = 3
    }
}

class AdapterResponseInfo(val adapterClassName: String, val adSourceName: String, val adSourceInstanceId: String, val latencyMillis: Long)

/**
 * Carries only a message and response info here; the SDK's LoadAdError also has an error code, a
 * domain and a cause.
 */
class LoadAdError(val message: String, val responseInfo: ResponseInfo?)

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

/**
 * Only shown and dismissed exist here; the SDK's callback also has failed-to-show, impression and
 * click methods.
 */
abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

/** A banner size in dp; the anchored adaptive height is 15% of the width, kept within 50..90 dp. */
class AdSize(private val width: Int, private val height: Int) {
    fun getWidthInPixels(context: Context) = (width * context.resources.displayMetrics.density).toInt()
    fun getHeightInPixels(context: Context) = (height * context.resources.displayMetrics.density).toInt()

    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width * 0.15).toInt().coerceIn(50, 90))
    }
}
