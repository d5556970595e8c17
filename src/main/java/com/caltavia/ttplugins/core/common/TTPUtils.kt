/*
 * Stateless helpers that name the network behind AdMob- and CloudX-mediated ads, compare JSON
 * trees by content and extract a dotted version number; @JvmStatic lets Java call them as static
 * methods.
 */
package com.caltavia.ttplugins.core.common

import org.json.JSONArray
import org.json.JSONObject

object TTPUtils {

    /** Words in an adapter class name or ad source name, and the network each names. */
    private val ADMOB_NETWORKS = listOf(
        "applovin" to "applovin",
        "mintegral" to "mintegral",
        "facebook" to "facebook",
        "meta" to "facebook",
        "unity" to "unityads",
        "vungle" to "vungle",
        "liftoff" to "vungle",
        "ironsource" to "ironsource",
        "inmobi" to "inmobi",
        "pangle" to "pangle",
        "chartboost" to "chartboost",
        "fyber" to "dtexchange",
        "dtexchange" to "dtexchange",
    )

    /**
     * Network name of an AdMob-mediated ad: "admob" for AdMob's own adapter, "admob-<network>" for
     * a mediated network found in the adapter class name or, failing that, in the ad source name,
     * and "admob-unknown" when neither tells.
     */
    @JvmStatic
    fun convertAdMobMedName(adapterClassName: String, adSourceName: String?): String {
        val className = adapterClassName.lowercase()
        // Lowercasing first makes the suffix test ignore case, so a class name ending in
        // .AdMobAdapter gives "admob" before the table is consulted.
        if (className.endsWith(".admobadapter")) return "admob"
        // The class name is tried against the whole table before the ad source name, and in each
        // text the first entry found as a substring wins, so "MintegralMediationAdapter" gives
        // "admob-mintegral" whatever the source name says; a null source name becomes empty and
        // matches nothing.
        for (text in listOf(className, adSourceName.orEmpty().lowercase())) {
            ADMOB_NETWORKS.firstOrNull { text.contains(it.first) }?.let { return "admob-${it.second}" }
        }
        return "admob-unknown"
    }

    /** Network name of a CloudX-mediated ad: "cloudx-<network>", e.g. "Mintegral" gives "cloudx-mintegral". */
    @JvmStatic
    fun convertCloudXMedName(networkName: String): String =
        "cloudx-" + networkName.trim().lowercase().replace(" ", "")

    /** Whether two JSON objects hold the same content, whatever the order of their keys. */
    @JvmStatic
    fun compareJsons(first: JSONObject, second: JSONObject): Boolean = sameValue(first, second)

    private fun sameValue(a: Any?, b: Any?): Boolean = when {
        // Equal lengths plus every key of a present in b mean both objects have the same key set;
        // arrays compare index by index, so order matters there, and numbers compare as doubles,
        // so 1 and 1.0 match.
        a is JSONObject && b is JSONObject -> a.length() == b.length() &&
            a.keys().asSequence().all { b.has(it) && sameValue(a.opt(it), b.opt(it)) }
        a is JSONArray && b is JSONArray -> a.length() == b.length() &&
            (0 until a.length()).all { sameValue(a.opt(it), b.opt(it)) }
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        else -> a == b
    }

    /** The dotted version number in a version string ("cloudx-1.2.3" gives "1.2.3"), or the string itself. */
    @JvmStatic
    fun parseServiceVersion(version: String): String =
        Regex("\\d+(\\.\\d+)*").find(version)?.value ?: version
}
