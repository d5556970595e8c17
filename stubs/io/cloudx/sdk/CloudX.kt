// Stand-in for the CloudX SDK (io.cloudx.sdk): replaces the real SDK's entry point and types with
// only what the cloudx module calls. A run chooses every answer:
//  - setOutcome(adUnitId, ...) sets what a load of that ad unit answers (fill with revenue and
//    network, or no fill with an error); a unit with no outcome answers no fill. It also sets the
//    reward (amount and label, 1 "reward" unless given) that a rewarded show of that unit grants.
//  - initError: the error code CloudX.initialize fails with; null lets it succeed.
//  - received: what setDoNotSell / setHasUserConsent / reportRevenueData were last given.
// All answers come later on the main looper. The arbiter picks the bid with the highest known
// revenue ("cloudx" wins a tie); with no known revenue there is no winner.
package io.cloudx.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object CloudX {
    private val main = Handler(Looper.getMainLooper())

    /** Per ad unit id: a CloudXAd (fill) or a CloudXError (no fill). */
    @JvmField val outcomes = HashMap<String, Any>()
    var initError: CloudXErrorCode? = null
    val received = HashMap<String, Any>()
    /** Per ad unit id: the reward a rewarded show grants. */
    @JvmField val rewards = HashMap<String, CloudXReward>()

    fun setOutcome(adUnitId: String, revenue: Double? = null, networkName: String = "", error: CloudXError? = null,
                   rewardAmount: Int = 1, rewardLabel: String = "reward") {
        outcomes[adUnitId] = error ?: CloudXAd(adUnitId, null, revenue, networkName)
        rewards[adUnitId] = CloudXReward(rewardAmount, rewardLabel)
    }

    fun initialize(context: Context?, configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener) {
        val error = initError
        main.post {
            if (error == null) listener.onInitialized(CloudXSdkConfiguration())
            else listener.onInitializationFailed(CloudXError(error, "init failed"))
        }
    }

    fun setDoNotSell(doNotSell: Boolean) { received["doNotSell"] = doNotSell }

    fun setHasUserConsent(hasUserConsent: Boolean) { received["hasUserConsent"] = hasUserConsent }

    fun reportRevenueData(data: CloudXRevenueData): Boolean { received["revenueData"] = data; return true }

    fun createInterstitial(context: Context, adUnitId: String) = CloudXFullscreenAd(adUnitId, CloudXAdFormat.INTERSTITIAL)

    fun createRewarded(context: Context, adUnitId: String) = CloudXFullscreenAd(adUnitId, CloudXAdFormat.REWARDED)

    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        val best = configuration.bids.filter { it.revenue != null }.maxByOrNull { it.revenue!! }
        main.post { listener.onCompleted(CloudXArbiterResult(best?.platform ?: CloudXArbiterPlatform.NONE, best?.platformName)) }
    }
}

class CloudXAd(val adUnitId: String, val adFormat: CloudXAdFormat?, val revenue: Double?, val networkName: String?) {
    val revenuePrecision: String = "exact"
}

enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE, APP_OPEN }

class CloudXErrorCode(val code: Int) {
    companion object {
        val NETWORK_ERROR = CloudXErrorCode(100)
        val NETWORK_TIMEOUT = CloudXErrorCode(101)
        val NETWORK_NO_CONNECTION = CloudXErrorCode(102)
    }
}

class CloudXError(val code: CloudXErrorCode, val message: String) {
    val formattedMessage: String get() = "CloudX error ${code.code}: $message"
}

class CloudXReward(val amount: Int, val label: String)

interface CloudXAdListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(failedAdUnitId: String, error: CloudXError)
    fun onAdDisplayed(cloudXAd: CloudXAd)
    fun onAdClicked(cloudXAd: CloudXAd)
    fun onAdHidden(cloudXAd: CloudXAd)
    fun onAdDisplayFailed(cloudXAd: CloudXAd, error: CloudXError)
}

interface CloudXInterstitialListener : CloudXAdListener

interface CloudXRewardedListener : CloudXAdListener {
    fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward)
}

fun interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}

class CloudXSdkConfiguration

class CloudXInitializationConfiguration private constructor(val appKey: String) {
    fun build() = this
    companion object { fun builder(appKey: String) = CloudXInitializationConfiguration(appKey) }
}

interface CloudXInitializationListener {
    fun onInitialized(sdkConfiguration: CloudXSdkConfiguration)
    fun onInitializationFailed(error: CloudXError)
}

enum class CloudXArbiterPlatform { CLOUDX, ADMOB, CUSTOM, NONE }

enum class CloudXArbiterPrecision { PUBLISHER_DEFINED }

class CloudXArbiterBid private constructor(val platform: CloudXArbiterPlatform, val platformName: String, val revenue: Double?) {
    companion object {
        fun cloudX(ad: CloudXAd) = CloudXArbiterBid(CloudXArbiterPlatform.CLOUDX, "cloudx", ad.revenue)
        fun adMob(adUnitId: String, networkName: String, revenue: Double?) =
            CloudXArbiterBid(CloudXArbiterPlatform.ADMOB, "admob", revenue)
        fun custom(platformName: String, networkName: String, revenue: Double, precision: CloudXArbiterPrecision, metadata: Map<String, String>) =
            CloudXArbiterBid(CloudXArbiterPlatform.CUSTOM, platformName, revenue)
    }
}

class CloudXArbiterConfiguration private constructor(val bids: List<CloudXArbiterBid>) {
    fun build() = this
    companion object { fun builder(bids: List<CloudXArbiterBid>) = CloudXArbiterConfiguration(bids) }
}

class CloudXArbiterResult(val platform: CloudXArbiterPlatform, val platformName: String?)

fun interface CloudXArbiterListener {
    fun onCompleted(result: CloudXArbiterResult)
}

data class CloudXRevenuePlatform(val name: String) {
    companion object {
        val ADMOB = CloudXRevenuePlatform("admob")
        fun custom(name: String) = CloudXRevenuePlatform(name)
    }
}

enum class CloudXRevenuePrecision { EXACT, ESTIMATED, PUBLISHER_DEFINED, UNDEFINED }

/** The revenue report; the builder calls fill it in place and build() hands it over. */
class CloudXRevenueData private constructor(val platform: CloudXRevenuePlatform, val revenue: Double, val adFormat: String) {
    var currency: String? = null; private set
    var revenuePrecision: CloudXRevenuePrecision? = null; private set
    var network: String? = null; private set
    var unitId: String? = null; private set

    fun currencyCode(code: String?) = apply { currency = code }
    fun precision(precision: CloudXRevenuePrecision?) = apply { revenuePrecision = precision }
    fun networkName(name: String?) = apply { network = name }
    fun adUnitId(id: String?) = apply { unitId = id }
    fun build() = this

    companion object {
        fun builder(platform: CloudXRevenuePlatform, revenue: Double, adFormat: String) = CloudXRevenueData(platform, revenue, adFormat)
    }
}
