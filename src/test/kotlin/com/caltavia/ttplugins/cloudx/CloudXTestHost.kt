package com.caltavia.ttplugins.cloudx

import android.app.Activity
import android.os.Looper
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The host's remote config: hands each pass to its listeners. */
class FakeRemoteConfig(override val isEnabled: Boolean = true) : RemoteConfig {
    private val listeners = mutableListOf<RemoteConfig.Listener>()
    override fun addListener(listener: RemoteConfig.Listener) { listeners += listener }
    /**
     * Parses json once per listener inside the loop, so each listener gets its own JSONObject.
     * With no listeners nothing is parsed, and bad JSON throws at the first listener.
     */
    fun pass(json: String) = listeners.forEach { it.onRemoteConfigReady(JSONObject(json)) }
}

/** The host's part: its services in a ServiceMap and the CloudX service built on them. */
class Host(cloudX: JSONObject, val remote: FakeRemoteConfig = FakeRemoteConfig()) {
    /**
     * get() without setup() runs no lifecycle callbacks, so this activity is never created or
     * resumed.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).get()
    private val connectivityListeners = mutableListOf<(Boolean) -> Unit>()
    private val services = TTPServiceManager.ServiceMap().apply {
        addService(TTPAppInfo::class.java, TTPAppInfo { activity })
        addService(TTPConfiguration::class.java, object : TTPConfiguration {
            override fun getConfiguration(name: String) =
                if (name == "additionalConfig") JSONObject().put("cloudX", cloudX) else null
        })
        addService(RemoteConfig::class.java, remote)
        addService(TTPConnectivityManager::class.java, object : TTPConnectivityManager {
            override fun addListener(listener: (connected: Boolean) -> Unit) { connectivityListeners += listener }
        })
    }
    /**
     * Declared after services because Kotlin initializes properties in order; placed above it, the
     * manager would receive a null map.
     */
    val manager: TTPCloudXAdsManager = TTPCloudXAdsManagerImpl(services, JSONObject())

    fun connectivity(connected: Boolean) = connectivityListeners.forEach { it(connected) }
}

typealias Calls = MutableList<Pair<String, List<Any?>>>

/** A host listener of [type] that records each call's name and arguments. */
fun <T> recorder(type: Class<T>, calls: Calls): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
        calls += m.name to args.orEmpty().toList(); null
    })

fun idle() = shadowOf(Looper.getMainLooper()).idle()
