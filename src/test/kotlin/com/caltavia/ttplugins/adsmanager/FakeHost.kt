/*
 * Supplies the services, floor coordinator, history collector and listeners that the ad managers
 * need. Most are reflection proxies that log each method name with its arguments into one shared
 * calls list before answering. Tests set floors and privacy before driving a manager, call idle()
 * to run posted main-looper work, then query calls by method name.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import android.os.Looper
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdOutcomes
import java.lang.reflect.Proxy
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part for the AdMob tests: its services, floors, history collector and listeners; every call is recorded. */
class FakeHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Read on every PrivacySettings call, so a test may replace it at any time before the manager
     * asks.
     */
    var privacy: Map<String, Any> = mapOf("gotConsent" to true)
    /** Floor answer per ad unit: cpm, requestDelay, useDashboardFloor. */
    val floors = HashMap<String, Triple<Double?, Boolean?, Boolean>>()
    /**
     * Every proxy appends here; the synchronized wrapper keeps each append whole whichever thread
     * makes it.
     */
    val calls: MutableList<Pair<String, List<Any?>>> = Collections.synchronizedList(ArrayList())
    val services = TTPServiceManager.ServiceMap().apply {
        addService(TTPAppInfo::class.java, TTPAppInfo { activity })
        // Every PrivacySettings method, whatever its name, returns the current privacy map.
        addService(PrivacySettings::class.java, fake { _, _ -> privacy })
        // Every PopupMgr method answers true.
        addService(PopupMgr::class.java, fake { _, _ -> true })
    }
    val coordinator = object : TTPDynamicModeCoordinator {
        override fun getFloorForAdUnit(adUnitId: String, callback: (Double?, Boolean?, Boolean) -> Unit) {
            // getValue throws for a unit with no entry, so every unit a manager asks about needs
            // one. The callback runs before this method returns.
            val (cpm, delay, dashboard) = floors.getValue(adUnitId)
            callback(cpm, delay, dashboard)
        }
    }
    /**
     * trackAdRequest answers with the list size after its own call was added, which gives each
     * request a rising id; other methods return null.
     */
    val collector: TTPAdHistoryCollector = fake { name, _ -> if (name == "trackAdRequest") calls.size.toLong() else null }

    /**
     * Object's own methods are answered without being logged, so printing or comparing a proxy
     * adds no entries. args is null for methods with no arguments, hence orEmpty.
     */
    inline fun <reified T> fake(noinline answer: (String, List<Any?>) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
            when (m.name) {
                "toString" -> T::class.java.simpleName
                "hashCode" -> 0
                "equals" -> proxy === args[0]
                else -> args.orEmpty().toList().let { calls += m.name to it; answer(m.name, it) }
            }
        } as T

    /**
     * Filtering holds the list's lock because iterating a synchronized list is not guarded
     * otherwise.
     */
    fun called(name: String) = synchronized(calls) { calls.filter { it.first == name }.map { it.second } }

    /**
     * Runs every main-looper task that is already due, without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** An extra of the last request the stand-in saw for the ad unit. */
fun extra(adUnitId: String, name: String): String? =
    AdOutcomes.requests.last { it.first == adUnitId }.second.getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString(name)
