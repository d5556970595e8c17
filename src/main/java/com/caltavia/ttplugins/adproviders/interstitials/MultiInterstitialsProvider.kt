package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdArbiter
import com.caltavia.ttplugins.adproviders.AdLoadState
import com.caltavia.ttplugins.adproviders.ArbitratedRevenue
import com.caltavia.ttplugins.adproviders.MediationSource
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the primary mediation and CloudX in parallel for interstitials.
 *
 * Both mediations cache on their own; when both hold an ad at once, [arbiter] decides which
 * one is the winner to show.
 */
class MultiInterstitialsProvider(
    private val primary: PrimaryMediation,
    private val cloudX: CloudXMediation,
    private val initState: AdLoadState,
    private val arbiter: AdArbiter,
    private val waitForBothAdsCached: () -> Boolean,
    private val cloudXFormatEnabled: () -> Boolean
) : TTPInterstitialsProvider {

    private val tag = "TTPMultiInterstitialsProvider"

    var eventsListener: TTPInterstitialEventsListener? = null

    /** Source of the ad currently being presented. */
    @Volatile var presentingSource: MediationSource? = null

    /** Source of the last ad handed to show. */
    @Volatile var lastShownSource: MediationSource? = null

    /** Whether primary mediation was disabled via configuration. */
    @Volatile private var primaryDisabled = false

    /**
     * Guarded by this object's monitor, shared by startCaching and onInitStateChanged.
     */
    private var pendingPrimaryCaching = false

    private var pendingCloudXCaching = false

    /*--------------------------------------------------------------------------
     | Arbiter state
     --------------------------------------------------------------------------*/

    /** Primary revenue of the last pair handed to the arbiter. */
    @Volatile private var arbitrated: ArbitratedRevenue? = null

    /** True while an [arbiter] call is in flight; a second round never starts on top of it. */
    private val arbitrationInFlight = AtomicBoolean(false)

    /** Latest arbitration result. Starts as NONE (nothing arbitrated yet). */
    @Volatile private var winner = MediationSource.NONE

    /**
     * Bumped whenever a pending arbitration is invalidated (primary disabled, an ad presented),
     * so a late [arbiter.decide] callback can tell the pair it was launched for is gone.
     */
    private val epoch = AtomicInteger(0)

    /** A readiness change landed mid-flight; re-arbitrate as soon as the current round ends. */
    private val rearbitrationPending = AtomicBoolean(false)

    init {
        // Each mediation reports back through its own listener, tagged with its source.
        primary.decisionListener = MediationDecisionListener(this, MediationSource.PRIMARY)
        cloudX.decisionListener = MediationDecisionListener(this, MediationSource.CLOUDX)
        // A mediation's init finishing can unblock its caching, which changes readiness.
        initState.listeners.add { onInitStateChanged() }
    }

    /**
     * Uses the same gate as show, so reporting loaded never disagrees with whether show presents
     * anything.
     */
    override fun loaded(): Boolean = canShowWith(primary.network.isLoaded(), cloudX.network.isLoaded())

    /**
     * Prefers the primary's info whenever it has an ad, regardless of the arbitrated winner.
     */
    override fun getLoadedAdInfo() = primary.network.getLoadedAdInfo() ?: cloudX.network.getLoadedAdInfo()

    override fun setConfiguration(mode: TTPInterMode) {
        primaryDisabled = mode is TTPInterMode.Disabled
        Log.d(tag, "setConfiguration: mode=${mode::class.java.simpleName} primaryConfiguredDisabled=$primaryDisabled")

            // Primary turned off: clear the winner and invalidate any pending arbitration so a
            // stale callback can't re-apply the winner afterwards.
            if (primaryDisabled) {
                synchronized(this) {
                        winner = MediationSource.NONE
                        // Invalidate pending arbiter.decide callbacks (see runArbitration).
                        epoch.incrementAndGet()
                        arbitrationInFlight.set(false)
                        arbitrated = null
                        rearbitrationPending.set(false)
                }
        }

        cloudX.network.setConfiguration(mode)
        primary.network.setConfiguration(mode)

        // loaded() is false while primary is disabled, so no load event is raised then.
        if (loaded()) {
            Log.d(tag, "requestReadinessEvaluation: an ad is available — notifying agent")
            eventsListener?.onAdLoaded(getLoadedAdInfo()?.networkName)
        }
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        eventsListener = listener
    }

    override fun show(location: String) = show(location, TTPInterstitialRvMode.TTP_INTER_NORMAL)

    override fun show(location: String, mode: TTPInterstitialRvMode) {
        val primaryLoaded = primary.network.isLoaded()
        val cloudXLoaded = cloudX.network.isLoaded()
        Log.d(tag, "show: location=$location primaryLoaded=$primaryLoaded cloudXLoaded=$cloudXLoaded winner=$winner")
        if (!primaryLoaded && !cloudXLoaded) {
            Log.d(tag, "show: no interstitial to show in any mediation")
            return
        }
        // Both sides may be empty-checked above yet still held here when only one side is cached.
        if (!canShowWith(primaryLoaded, cloudXLoaded)) {
            Log.d(tag, "show: waitForBothAdsCached hold active — only one mediation is cached, not showing")
            return
        }

        // The standing winner, falling back to a loaded sibling if it lost its ad.
        val presentWinner = when {
            winner == MediationSource.PRIMARY && primaryLoaded -> MediationSource.PRIMARY
            winner == MediationSource.CLOUDX && cloudXLoaded -> MediationSource.CLOUDX
            primaryLoaded -> MediationSource.PRIMARY
            else -> MediationSource.CLOUDX
        }
        if (presentWinner != winner) {
            Log.d(tag, "show: standing winner=$winner is not showable — falling back to $presentWinner")
        }
        Log.d(tag, "present: $presentWinner location=$location")
        presentingSource = presentWinner
        lastShownSource = presentWinner

        // The other side becomes the winner if it still holds an ad, else NONE.
        val nextWinner = when (presentWinner) {
            MediationSource.PRIMARY -> if (cloudX.network.isLoaded()) MediationSource.CLOUDX else MediationSource.NONE
            MediationSource.CLOUDX -> if (primary.network.isLoaded()) MediationSource.PRIMARY else MediationSource.NONE
            MediationSource.NONE -> if (primary.network.isLoaded()) MediationSource.PRIMARY else MediationSource.NONE
        }

        // Exactly one side is about to be shown; the earlier arbitration no longer applies.
        synchronized(this) {
            // Set under the monitor, so no verdict lands between it and the bump.
            winner = nextWinner
            // Invalidate earlier arbitration
            epoch.incrementAndGet()
            arbitrationInFlight.set(false)
            arbitrated = null
            rearbitrationPending.set(false)
        }
        Log.d(tag, "present: winner after the show is $winner")

        when (presentWinner) {
            MediationSource.PRIMARY -> primary.show(location, mode)
            MediationSource.CLOUDX -> cloudX.show(location, mode)
            MediationSource.NONE -> Log.d(tag, "present: NONE — nothing to show")
        }
    }

    /** Starts caching on both sides, deferring a side whose init isn't ready yet. */
    @Synchronized
    override fun startCaching() {
        // Primary disabled: leave both mediations idle — no cache, no arbitration.
        if (primaryDisabled) {
            Log.d(tag, "startCaching: primary mediation disabled by configuration — skipping both mediations")
            return
        }

        // Primary caching waits for primaryReady and CloudX for cloudXReady. A side that is not
        // ready is flagged and started later from onInitStateChanged.
        val canStartPrimary = initState.primaryReady
        val canStartCloudX = initState.cloudXReady
        Log.d(tag, "startCaching: canStartPrimary=$canStartPrimary canStartCloudX=$canStartCloudX")

        if (canStartPrimary) primary.network.startCaching()
        else {
            Log.d(tag, "startCaching: primary init not ready — caching deferred")
            pendingPrimaryCaching = true
        }

        if (canStartCloudX) cloudX.startCaching()
        else {
            Log.d(tag, "startCaching: CloudX init not ready — caching deferred")
            pendingCloudXCaching = true
        }
    }

    /**
     * Whether an ad can be shown given which sides hold one — gates both [loaded] and [show]
     * so readiness and presentation can never disagree.
     *
     * A disabled primary never qualifies: nothing is shown while it is disabled.
     *
     * [waitForBothAdsCached] only applies while the cloudX side is still in play (its init started
     * and not failed, or ready): otherwise it will never cache, so waiting on it would hold a
     * primary cache forever.
     */
    private fun canShowWith(primaryLoaded: Boolean, cloudXLoaded: Boolean): Boolean {
        if (primaryDisabled) return false
        // `&&` binds tighter than `||`: CloudX counts as still trying once its init started and
        // has not failed, or once it is ready.
        val cloudXStillTrying =
            initState.cloudXInitStarted && !initState.cloudXReady && !initState.cloudXInitFailed || initState.cloudXReady
        if (waitForBothAdsCached() && cloudXStillTrying) {
            // Hold the primary ad until CloudX has one too, unless CloudX serves no interstitials.
            return primaryLoaded && (cloudXLoaded || !cloudXFormatEnabled())
        }
        return primaryLoaded || cloudXLoaded
    }

    /**
     * Opens an arbitration window for the loaded pair. Returns null when no decision can run
     * (a side has no ad, the primary ad isn't better than the last arbitrated one, or an
     * arbitration is already in flight).
     */
    private fun tryArbitrate(trigger: String): InterstitialLoadResult? {
        // With either side empty there is nothing to compare, and a queued re-run would only find
        // the same state.
        if (!primary.network.isLoaded() || !cloudX.network.isLoaded()) {
            // Nothing to arbitrate: drop any pending re-run.
            rearbitrationPending.set(false)
            return null
        }
        val primaryAd = primary.network.getLoadedAdInfo()
        val fallbackAd = cloudX.network.getLoadedAdInfo()
        val revenue = primaryAd?.revenueUsd ?: Double.NaN
        // A missing or NaN revenue counts as 0.0, so once any pair at 0.0 or above has been
        // arbitrated, such an ad never triggers a new round.
        val pair = ArbitratedRevenue(if (revenue.isNaN()) 0.0 else revenue)

        // Re-arbitrate only when the primary revenue beats the last arbitrated pair.
        val prev = arbitrated
        // Strictly greater: an equal revenue keeps the standing winner. With the last pair at 0.5,
        // a new primary at 0.5 is skipped and 0.6 re-runs.
        if (prev != null && !(pair.primaryRevenue > prev.primaryRevenue)) {
            Log.d(tag, "$trigger: primary not better than the arbitrated ad (${pair.primaryRevenue} vs ${prev.primaryRevenue}) — keeping winner=$winner")
            return null
        }

        if (!arbitrationInFlight.compareAndSet(false, true)) {
            // One round at a time — the in-flight round's callback re-runs if needed.
            Log.d(tag, "$trigger: arbitration already in flight — will re-run once it completes")
            rearbitrationPending.set(true)
            return null
        }

        // Recorded before the arbiter runs, so a concurrent trigger with the same primary revenue
        // is filtered out above instead of queuing a re-run.
        arbitrated = pair
        val launchedInEpoch = epoch.get()
        Log.d(tag, "$trigger: both mediations loaded — running arbiter (epoch=$launchedInEpoch primary=${pair.primaryRevenue} cloudX=${fallbackAd?.revenueUsd})")
        return InterstitialLoadResult(launchedInEpoch, primaryAd, fallbackAd)
    }

    /**
     * Launches [arbiter] for the result captured by [tryArbitrate], outside the arbitration lock.
     */
    fun runArbitration(trigger: String) {
        // Only the snapshot and flag changes happen under the monitor; the arbiter runs outside
        // it, so a slow or asynchronous decision does not block show or caching.
        val result = synchronized(this) { tryArbitrate(trigger) } ?: return
        arbiter.decide(TTPAdType.INTERSTITIALS, result.primaryAd, result.fallbackAd) { won ->
            var rearbitrate = false
            synchronized(this) {
                // The epoch moved after launch (primary disabled or an ad shown). The in-flight
                // flag and pending re-run were already reset by that invalidation, so this result
                // is dropped untouched.
                if (result.epoch != epoch.get()) {
                    Log.d(tag, "$trigger: arbiter decided $won for a pair that is gone — ignored")
                } else {
                    arbitrationInFlight.set(false)
                    Log.d(tag, "$trigger: arbiter winner=$won")
                    winner = won
                    rearbitrate = rearbitrationPending.compareAndSet(true, false)
                }
            }
            // Runs after the monitor is released and the in-flight flag is cleared, so the new
            // round can claim the flag.
            if (rearbitrate) runArbitration("rearbitration")
        }
    }

    /** An init flow changed state — start whichever side was deferred. */
    private fun onInitStateChanged() {
        // Same monitor as startCaching, so a deferred flag is never read while it is being set,
        // and each side starts at most once per deferral.
        synchronized(this) {
            // Primary disabled: never start either side's deferred caching.
            if (!primaryDisabled) {
                if (pendingPrimaryCaching && initState.primaryReady) {
                    Log.d(tag, "flushPendingCaching: starting deferred primary caching")
                    // Cleared before starting so a re-entrant init change cannot start caching
                    // twice.
                    pendingPrimaryCaching = false
                    primary.network.startCaching()
                }
                if (pendingCloudXCaching && initState.cloudXReady) {
                    Log.d(tag, "flushPendingCaching: starting deferred CloudX caching")
                    pendingCloudXCaching = false
                    cloudX.startCaching()
                }
            }
        }

        // Runs on every init state change while an ad is available, so the listener may receive
        // onAdLoaded more than once for the same ad.
        if (loaded()) {
            Log.d(tag, "requestReadinessEvaluation: an ad is available — notifying agent")
            eventsListener?.onAdLoaded(getLoadedAdInfo()?.networkName)
        }
    }
}
