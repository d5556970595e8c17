package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdArbiter
import com.caltavia.ttplugins.adproviders.AdLoadState
import com.caltavia.ttplugins.adproviders.ArbitratedRevenue
import com.caltavia.ttplugins.adproviders.MediationSource
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Rewarded provider that fronts two mediations, the [primary] one and the [cloudX] one, behind the
 * single [TTPRewardedAdsProvider] contract the agent drives.
 *
 * Caching of a mediation whose init is not ready yet is deferred and started once [initState]
 * reports ready. When both mediations have an ad cached, the [arbiter] decides which one is the
 * [winner] that [show] presents.
 */
class MultiRewardedAdsProvider(
    val primary: PrimaryRewardedMediation,
    val cloudX: CloudXRewardedMediation,
    val initState: AdLoadState,
    val arbiter: AdArbiter,
    val waitForBothAdsCached: () -> Boolean,
    val cloudXFormatEnabled: () -> Boolean,
) : TTPRewardedAdsProvider {

    /**
     * While this is null, readiness is evaluated but the agent is not notified.
     */
    var rewardedListener: TTPRewardedVideoEventsListener? = null

    /** The mediation chosen by the last [show]. */
    @Volatile var presentedSource: MediationSource? = null

    /** The mediation the last [show] presented. */
    @Volatile var shownSource: MediationSource? = null

    /** Set by [setConfiguration] when the rewarded mode is disabled; skips caching on both mediations. */
    @Volatile var primaryDisabled: Boolean = false

    /**
     * A cache was requested on that mediation while its init was not ready; [flushPendingCaching]
     * starts it once the init reports ready.
     */
    var pendingPrimaryCaching: Boolean = false
    var pendingCloudXCaching: Boolean = false

    /**
     * [arbitrated] is the primary revenue of the pair last sent to the arbiter, used to gate
     * re-arbitration; [arbitrating] is the single-flight lock.
     */
    @Volatile var arbitrated: ArbitratedRevenue? = null
    val arbitrating = AtomicBoolean(false)

    /**
     * [winner] is the arbiter's current verdict. [epoch] is bumped whenever the arbitration state is
     * reset, so a verdict that returns for an abandoned pair is dropped.
     */
    @Volatile var winner: MediationSource = MediationSource.NONE
    val epoch = AtomicInteger(0)

    /** A tick arrived while an arbitration was in flight; re-run once the verdict is applied. */
    val rearbitrationPending = AtomicBoolean(false)

    init {
        primary.listener = RewardedMediationListener(this, MediationSource.PRIMARY)
        cloudX.listener = RewardedMediationListener(this, MediationSource.CLOUDX)
        // Both the deferred caching and the readiness notification run on every state change reported
        // by either init (started, ready or failed).
        initState.listeners.add { onInitStateChanged() }
    }

    private fun onInitStateChanged() {
        flushPendingCaching()
        requestReadinessEvaluation()
    }

    /** Starts the caching that [startCaching] deferred, for each mediation whose init is now ready. */
    @Synchronized
    private fun flushPendingCaching() {
        if (primaryDisabled) return
        // A disabled mode returns above with the pending flags left set, so they still fire on a
        // later ready tick once the mode is enabled.
        if (pendingPrimaryCaching && initState.primaryReady) {
            Log.d(TAG, "flushPendingCaching: starting deferred primary caching")
            // The flag is cleared before caching starts, so a second ready tick does not start it
            // again.
            pendingPrimaryCaching = false
            primary.source.startCaching()
        }
        if (pendingCloudXCaching && initState.cloudXReady) {
            Log.d(TAG, "flushPendingCaching: starting deferred CloudX caching")
            pendingCloudXCaching = false
            cloudX.startCaching()
        }
    }

    /** Notifies the agent when an ad can be shown. */
    private fun requestReadinessEvaluation() {
        if (loaded()) {
            Log.d(TAG, "requestReadinessEvaluation: an ad is available — notifying agent")
            // The network name comes from the primary ad when it has one, otherwise from CloudX.
            rewardedListener?.onAdLoaded(getLoadedAdInfo()?.networkName)
        }
    }

    /**
     * Captures the pair to arbitrate when both mediations have an ad cached and the primary revenue
     * beats the last arbitrated one. Must be called under the monitor. Returns null when nothing
     * should be arbitrated.
     *
     * [triggerPoint] is used for logging only.
     */
    fun tryArbitrate(triggerPoint: String): RewardedLoadResult? {
        val primaryLoaded = primary.source.isLoaded()
        val cloudXLoaded = cloudX.source.isLoaded()
        // With either side missing there is no pair, so a parked re-run would have nothing to
        // arbitrate.
        if (!primaryLoaded || !cloudXLoaded) { rearbitrationPending.set(false); return null } // wait for the other fetch
        val primaryAd = primary.source.getLoadedAdInfo()
        val cloudXAd = cloudX.source.getLoadedAdInfo()

        // Re-arbitrate only when the primary revenue improves on the SETTLED pair's.
        val primaryRevenue = primaryAd?.revenueUsd?.takeIf { !it.isNaN() } ?: 0.0
        // A missing or NaN revenue counts as 0.0, so the stored snapshot is never NaN. For
        // example, a NaN pair followed by a 0.01 primary ad re-arbitrates.
        val snapshot = ArbitratedRevenue(primaryRevenue)
        val settled = arbitrated
        // Equal revenue keeps the verdict. Only a strictly higher primary revenue reopens
        // arbitration, e.g. 0.02 after 0.01.
        if (settled != null && !(primaryRevenue > settled.primaryRevenue)) {
            Log.d(TAG, "$triggerPoint: primary not better than the arbitrated ad (" +
                    "$primaryRevenue vs ${settled.primaryRevenue}) — keeping winner=$winner")
            return null
        }

        // Not mid-arbitration: an in-flight arbitration already covers this pair.
        if (!arbitrating.compareAndSet(false, true)) {
            Log.d(TAG, "$triggerPoint: arbitration already in flight — will re-run once it completes")
            rearbitrationPending.set(true)
            return null
        }

        // This is stored before the arbiter answers. Ticks with the same revenue stop at the check
        // above and never park a re-run, so only a strictly better one does.
        arbitrated = snapshot
        val opened = epoch.get() // pin to the current epoch (any reset invalidates this)
        Log.d(TAG, "$triggerPoint: both mediations loaded — running arbiter (epoch=$opened " +
                "primary=$primaryRevenue cloudX=${cloudXAd?.revenueUsd})")
        return RewardedLoadResult(opened, primaryAd, cloudXAd)
    }

    /** Primary first, then CloudX. */
    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        return primary.source.getLoadedAdInfo() ?: cloudX.source.getLoadedAdInfo()
    }

    /**
     * This follows the same hold as show, so the agent is told an ad is loaded only when show
     * would present one.
     */
    override fun loaded(): Boolean = canShow(primary.source.isLoaded(), cloudX.source.isLoaded())

    /**
     * Saves whether the mode is disabled (a disabled mode also resets the verdict and arbitration
     * state), pushes the mode to both mediations and notifies the agent if an ad is available.
     */
    override fun setConfiguration(mode: TTPRvMode) {
        // Only a disabled mode resets state. Switching back to enabled does not restart caching
        // here.
        primaryDisabled = mode is TTPRvMode.Disabled
        Log.d(TAG, "setConfiguration: mode=${mode::class.java.simpleName} primaryConfiguredDisabled=$primaryDisabled")
        if (primaryDisabled) {
            synchronized(this) {
                // The winner is cleared first so that a concurrent show falls back to whichever ad
                // is cached, and under the monitor so that no verdict lands before the bump.
                winner = MediationSource.NONE
                // The bump discards any verdict still in flight for the pair captured before the
                // mode change.
                epoch.incrementAndGet()
                arbitrating.set(false)
                arbitrated = null
                rearbitrationPending.set(false)
            }
        }
        cloudX.source.setConfiguration(mode)
        primary.source.setConfiguration(mode)
        requestReadinessEvaluation()
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        rewardedListener = listener
    }

    /** The reward listener is set on both mediations. */
    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        primary.rewardListener = listener
        cloudX.rewardListener = listener
    }

    /**
     * Shows the standing winner, falling back to the other mediation when the winner has no ad
     * cached. The other mediation becomes the winner if it still has an ad cached, and the
     * arbitration state is reset.
     */
    override fun show(location: String) {
        val primaryLoaded = primary.source.isLoaded()
        val cloudXLoaded = cloudX.source.isLoaded()
        Log.d(TAG, "show: location=$location primaryLoaded=$primaryLoaded cloudXLoaded=$cloudXLoaded winner=$winner")
        if (!primaryLoaded && !cloudXLoaded) {
            Log.d(TAG, "show: no rewarded ad to show in any mediation")
            return
        }
        // This also refuses while the mode is disabled, and while the hold waits for the second
        // ad.
        if (!canShow(primaryLoaded, cloudXLoaded)) {
            Log.d(TAG, "show: waitForBothAdsCached hold active — only one mediation is cached, not showing")
            return
        }
        val chosen = when {
            winner == MediationSource.PRIMARY && primaryLoaded -> MediationSource.PRIMARY
            // `&&` binds tighter than `||`, so this reads as (winner is CLOUDX and cloudX is
            // loaded) or primary is not loaded. The early return above guarantees that cloudX is
            // loaded whenever primary is not.
            winner == MediationSource.CLOUDX && cloudXLoaded || !primaryLoaded -> MediationSource.CLOUDX
            else -> MediationSource.PRIMARY
        }
        if (chosen != winner) {
            Log.d(TAG, "show: standing winner=$winner is not showable — falling back to $chosen")
        }

        Log.d(TAG, "present: $chosen location=$location")
        presentedSource = chosen
        shownSource = chosen
        val other = if (chosen == MediationSource.PRIMARY) MediationSource.CLOUDX else MediationSource.PRIMARY
        // This is re-read after the choice, so it reflects the cache state at present time.
        val otherLoaded = if (chosen == MediationSource.PRIMARY) cloudX.source.isLoaded() else primary.source.isLoaded()
        // Bumping the epoch drops any verdict still in flight for the pair just consumed. Clearing
        // the lock and snapshot lets the next loaded pair be arbitrated from scratch.
        synchronized(this) {
            // The remaining mediation takes over without arbitration. If it has nothing cached,
            // there is no winner. Set under the monitor, so no verdict lands between it and the bump.
            winner = if (!otherLoaded) MediationSource.NONE else other
            epoch.incrementAndGet()
            arbitrating.set(false)
            arbitrated = null
            rearbitrationPending.set(false)
        }
        Log.d(TAG, "present: winner after the show is $winner")
        when (chosen) {
            MediationSource.NONE -> Log.d(TAG, "present: NONE — nothing to show")
            MediationSource.PRIMARY -> primary.show(location)
            MediationSource.CLOUDX -> cloudX.show(location)
        }
    }

    /**
     * Caches each mediation whose init is ready; the others are marked pending for
     * [flushPendingCaching].
     */
    @Synchronized
    override fun startCaching() {
        if (primaryDisabled) {
            Log.d(TAG, "startCaching: primary mediation disabled by configuration — skipping both mediations")
            return
        }
        val canStartPrimary = initState.primaryReady
        val canStartCloudX = initState.cloudXReady
        Log.d(TAG, "startCaching: canStartPrimary=$canStartPrimary canStartCloudX=$canStartCloudX")

        if (canStartPrimary) primary.source.startCaching()
        else {
            Log.d(TAG, "startCaching: primary init not ready — caching deferred")
            pendingPrimaryCaching = true
        }
        // When CloudX is ready it caches now and the pending flag stays untouched.
        if (canStartCloudX) {
            cloudX.startCaching()
            return
        }
        Log.d(TAG, "startCaching: CloudX init not ready — caching deferred")
        pendingCloudXCaching = true
    }

    /**
     * Whether an ad may be shown. With [waitForBothAdsCached] on and the CloudX init pending or done,
     * the primary ad is required, together with the CloudX ad unless the CloudX format is disabled.
     * Otherwise any cached ad is enough.
     */
    fun canShow(primaryLoaded: Boolean, cloudXLoaded: Boolean): Boolean {
        if (primaryDisabled) return false
        if (waitForBothAdsCached()) {
            // This reads as (CloudX init started, not ready and not failed) or CloudX ready. After
            // a failed or never-started CloudX init, the hold is skipped and any cached ad is
            // enough.
            if (initState.cloudXInitStarted && !initState.cloudXReady && !initState.cloudXInitFailed || initState.cloudXReady) {
                // With the CloudX format disabled, the primary ad alone satisfies the hold.
                return primaryLoaded && (cloudXLoaded || !cloudXFormatEnabled())
            }
        }
        return primaryLoaded || cloudXLoaded
    }

    /** Captures the pair under the monitor and, when there is one, hands it to the arbiter. */
    fun runArbitration(trigger: String) {
        // The pair is captured under the monitor, but the arbiter is called after the monitor is
        // released.
        val result = synchronized(this) { tryArbitrate(trigger) } ?: return
        arbiter.decide(TTPAdType.REWARDED_ADS, result.primaryAd, result.fallbackAd) { decided ->
            applyDecision(trigger, result, decided)
        }
    }

    /**
     * Applies the arbiter's verdict unless the epoch moved since the pair was captured. If a tick
     * parked a re-run meanwhile, runs it once.
     */
    private fun applyDecision(trigger: String, result: RewardedLoadResult, decided: MediationSource) {
        var rearbitrate = false
        synchronized(this) {
            // The `return` exits applyDecision and releases the monitor. The reset that bumped the
            // epoch has already released the lock and cleared the parked re-run.
            if (result.epoch != epoch.get()) {
                Log.d(TAG, "$trigger: arbiter decided $decided for a pair that is gone — ignored")
                return
            }
            arbitrating.set(false) // verdict committed — the single-flight lock releases
            Log.d(TAG, "$trigger: arbiter winner=$decided")
            winner = decided
            rearbitrate = rearbitrationPending.compareAndSet(true, false)
        }
        // This runs outside the monitor because runArbitration takes it again itself.
        if (rearbitrate) runArbitration("rearbitration")
    }

    private companion object {
        private const val TAG = "TTPMultiRewardedAdsProvider"
    }
}
