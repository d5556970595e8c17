package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.util.Log
import android.util.Size
import android.view.View
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This class keeps one displayed banner. When the key changes mid-request, it also keeps a
 * preloaded second banner, which replaces the displayed one once it loads or fails.
 */
class TTPBannerManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap,
private val bannerAdsListener: TTPBannerAdsListener): TTPBannerManager {

    private var currentAdKey : String? = null
    private var requestCycleInSeconds : Int? = null
    private val jobScope = CoroutineScope(Dispatchers.IO)
    private var currentBanner : TTPBannerAdImpl = TTPBannerAdImpl(serviceMap)
    private var nextBanner : TTPBannerAdImpl? = null
    private var isRequesting: Boolean = false
    private var isBannerActive: Boolean = true

    /**
     * This lock guards currentBanner, nextBanner, currentAdKey, the request and active flags, the
     * timing fields and scheduledRequestJob.
     */
    private val currentBannerLock = Any()
    private var scheduledRequestJob: Job? = null

    // Internal ads listeners
    private val currentBannerAdListener = object : InternalBannerListener {
        override fun onAdFailedToLoad(message: String) {
            Log.d(TAG,"onAdFailedToLoad:: message = $message")
            bannerAdsListener.onAdFailedToLoad(currentBanner, message)
        }

        override fun onAdLoaded() {
            Log.d(TAG, "onAdLoaded::")
            bannerAdsListener.onAdLoaded(currentBanner, null)
        }

        override fun onILRDDataReceived(data: TTPILRDData) {
            Log.d(TAG, "onILRDDataReceived:: data = $data")
            bannerAdsListener.onILRDData(currentBanner, data)
        }
    }

    init {
        currentBanner.setListener(currentBannerAdListener)
    }

    /**
     * Sets the ad key to be loaded.
     * In case adKey is the same as the current, the banner should not be reloaded.
     * In case requesting, loads the new adKey.
     * In case not requesting, just saves it so it can be loaded upon requesting.
     *
     * @param adKey The ad key to be loaded.
     */
    override fun setAdKey(adKey: String) {
        synchronized(currentBannerLock) {
            // A new key is stored without preloading when it matches, when it is the first key, or
            // while not requesting. It is then used by the next loadAd.
            if (currentAdKey == adKey || currentAdKey == null || !isRequesting) {
                currentAdKey = adKey
            } else {

                // Banner key changed, preload new banner ad
                Log.d(TAG,"setAdKey:: adKey = $adKey, new key is different from old key, creating next banner ad")
                // The displayed banner is detached so its events stop being forwarded while the
                // replacement preloads.
                currentBanner.setListener(null)
                // A replacement still preloading for an earlier key is dropped before the new one
                // takes its place, so its view is released and its events swap nothing.
                nextBanner?.setListener(null)
                nextBanner?.destroyBanner()
                nextBanner = TTPBannerAdImpl(serviceMap)
                val adRequestId = UUID.randomUUID().toString()
                nextBanner?.setAdRequestId(adRequestId)
                bannerAdsListener.sendAdRequestEvent(adKey, adRequestId)
                nextBanner?.setListener(object : InternalBannerListener {
                    override fun onAdFailedToLoad(message: String) {
                        Log.d(TAG, "nextBannerAd::onAdFailedToLoad:: message = $message")
                        // The swap happens on failure too, so the failed banner becomes current.
                        // The event is then reported against it, since currentBanner now refers to
                        // it.
                        swapAds()
                        bannerAdsListener.onAdFailedToLoad(currentBanner, message)
                    }

                    override fun onAdLoaded() {
                        Log.d(TAG, "nextBannerAd::onAdLoaded::")
                        swapAds()
                        bannerAdsListener.onAdLoaded(currentBanner, null)
                    }

                    override fun onILRDDataReceived(data: TTPILRDData) {
                        // Revenue data is dropped until the preloaded banner becomes current and
                        // gets the shared listener.
                        Log.d(TAG, "nextBannerAd::onILRDDataReceived:: ignoring while preloading")
                    }
                })

                nextBanner?.loadAd(adKey)
            }
        }
    }

    /**
     * Sets the time cycle for a new ad request to happen.
     * If no cycle interval is set, no further request is scheduled.
     *
     * @param interval The interval in seconds for a new request to happen.
     */
    override fun setRequestCycleInterval(interval: Int?) {
        Log.d(TAG, "setRequestCycleInterval:: interval = $interval")
        requestCycleInSeconds = interval
    }

    /**
     * Starts the re request process.
     * This should trigger an ad to be loaded and following loads should happen based on the cycle interval.
     */
    override fun startRequesting() {
        // Requesting requires a key; without one, isRequesting stays false and nothing is
        // scheduled.
        if (currentAdKey == null) {
            Log.e(TAG, "startRequesting:: trying to request without a key")
            return
        }

        Log.d(TAG, "startRequesting::")
        isRequesting = true
        loadAd()
    }

    /**
     * Stops the re request process.
     * Destroys the current and the preloading banner ads, clears the ad key and cancels any
     * scheduled request.
     */
    override fun stopRequesting() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "stopRequesting::")
            // Both banners are destroyed and the timing fields reset. A later activation then
            // measures no pause and schedules a full cycle.
            nextBanner?.destroyBanner()
            nextBanner = null
            currentBanner.destroyBanner()
            isRequesting = false
            currentAdKey = null
            scheduledRequestJob?.cancel()
            scheduledRequestJob = null
            cycleStartMs = 0
            pauseMs = 0
        }
    }

    /**
     * Gets the banner adaptive size in width and height in pixels
     *
     * @return The adaptive banner size in pixels.
     */
    override fun getAdaptiveBannerSize(): Size {
        return currentBanner.getAdaptiveBannerSize()
    }

    /**
     * Gets the current banner ad view.
     * Should only be added to the app's UI tree if it is or has been loaded.
     *
     * @return The current banner ad view.
     */
    override fun getCurrentAdView(): View? {
        return currentBanner.getAdView()
    }

    /**
     * Informs the provider that the current banner has become active or inactive.
     * When inactive, the banner is not seen by the player and further ads cannot be requested.
     * In case a new ad should have been requested while in background, should request immediately
     * upon being activate. Following request occurs with the elapsed time starting from the moment
     * when the banner became active.
     * <br><br>This may occur if the app goes into background while the banner is actively requesting.
     * If the elapsed time between pause and resume event was enough to trigger a new request,
     * a new request should be performed.
     *
     * @param isActive The state of the banner. True for activate and false for deactivate.
     */
    private var cycleStartMs = 0L
    private var pauseMs = 0L
    override fun notifyBannerActive(isActive: Boolean) {
        synchronized(currentBannerLock) {
            Log.d(TAG, "notifyBannerActive:: isActive = $isActive")
            isBannerActive = isActive
            currentBanner.setBannerActive(isActive)

            if (!isActive) {
                Log.d(TAG, "notifyBannerActive:: banner deactivated, canceling scheduled request")
                pauseMs = System.currentTimeMillis()
                scheduledRequestJob?.cancel()
                scheduledRequestJob = null
            } else if (isRequesting) {
                // Example: interval 30 s, cycle started at t=0, paused at t=12 s. Resumed at
                // t=20 s, elapsedMs is 20000 and remainingMs is 10000, so the next load is
                // 10 s after resume; resumed at t=40 s, the cycle elapsed in background and the
                // load is immediate. A null interval gives 0 here, but scheduleLoadAd schedules
                // nothing then.
                val cycleIntervalMs = (requestCycleInSeconds ?: 0).seconds.inWholeMilliseconds
                // pauseMs or cycleStartMs at 0 means no pause or no cycle was recorded. pauseMs
                // before cycleStartMs would give a negative duration. The time in background
                // counts, up to now.
                val elapsedMs = if (pauseMs > 0 && cycleStartMs > 0 && pauseMs >= cycleStartMs) {
                    System.currentTimeMillis() - cycleStartMs
                } else {
                    0L
                }

                val remainingMs = cycleIntervalMs - elapsedMs
                // The pause is consumed, so a repeated activation without a new deactivation does
                // not subtract it again.
                pauseMs = 0L

                if (remainingMs > 0) {
                    Log.d(TAG, "notifyBannerActive:: banner activated and should be requesting, scheduling request with remaining time = ${remainingMs}ms")
                    scheduleLoadAd(remainingMs)
                } else {
                    Log.d(TAG, "notifyBannerActive:: banner activated and should be requesting, cycle already elapsed during pause, requesting immediately")
                    scheduleLoadAd(0)
                }
            }
        }
    }

    // *****************************************************************************************
    // ************************************* Helper methods ************************************
    // *****************************************************************************************

    fun loadAd() {
        synchronized(currentBannerLock) {
            // While a replacement preloads, the detached displayed banner is not reloaded with the
            // old key; the cycle goes on.
            if (nextBanner != null) {
                Log.d(TAG, "loadAd:: next banner is preloading, skipping this request")
                scheduleLoadAd()
                return
            }
            Log.d(TAG, "loadAd:: will load with key = $currentAdKey")
            val adRequestId = UUID.randomUUID().toString()
            currentBanner.setAdRequestId(adRequestId)
            bannerAdsListener.sendAdRequestEvent(currentAdKey, adRequestId)
            currentBanner.loadAd(currentAdKey)
            scheduleLoadAd()
        }
    }

    /**
     * A null delay means a full cycle. Any pending job is cancelled first, so at most one load is
     * scheduled.
     */
    private fun scheduleLoadAd(delayMs: Long? = null) {
        scheduledRequestJob?.cancel()
        if (!isBannerActive) {
            Log.d(TAG, "scheduleAdLoad:: banner is deactivated, will not schedule")
            return
        }

        requestCycleInSeconds?.let { secondsInt ->
            val cycleIntervalMs = secondsInt.seconds.inWholeMilliseconds
            val delayMillis = delayMs ?: cycleIntervalMs
            // This records the cycle start that notifyBannerActive uses to measure how much of the
            // cycle ran before a pause.
            cycleStartMs = System.currentTimeMillis()
            Log.d(TAG, "scheduleAdLoad:: scheduling next load in ${delayMillis}ms")
            // Each scheduled loadAd schedules the next one, keeping the cycle running. It runs on
            // the IO dispatcher and takes the lock again.
            scheduledRequestJob = jobScope.launch {
                delay(delayMillis)
                loadAd()
            }
            return
        }

        Log.d(TAG, "scheduleAdLoad:: request cycle interval is null, will not schedule ad load")
    }

    private fun swapAds() {
        synchronized(currentBannerLock) {
            // Check if any banner available for swap
            if (nextBanner != null) {
                Log.d(TAG,"swapAds:: will destroy ad with key = ${currentBanner.getKey()} and replace with ad with key = ${nextBanner?.getKey()}")
                // The later cycles then load the key the preloaded banner was created with.
                currentAdKey = nextBanner?.getKey() // Keep track of newly loaded ad
                currentBanner.setListener(null)
                currentBanner.destroyBanner()
                currentBanner = nextBanner!! // Swap
                currentBanner.setListener(currentBannerAdListener)
                // The new banner inherits the current active state, so a banner swapped in while
                // in background stays paused.
                currentBanner.setBannerActive(isBannerActive)
            } else {
                Log.d(TAG,"swapAds:: nextBanner is null, nothing to replace current banner with")
            }

            // nextBanner is cleared in both branches, so later events from the old preload have
            // nothing to swap.
            nextBanner = null
        }
    }

    companion object {
        private const val TAG = "TTPBannerManagerImpl"
    }
}
