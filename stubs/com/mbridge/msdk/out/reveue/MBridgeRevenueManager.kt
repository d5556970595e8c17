// Stand-in for Mintegral's revenue tracking (com.mbridge.msdk.out.reveue): track() logs and keeps what
// it was given in [MBridgeRevenueManager.tracked] for a run to check.
package com.mbridge.msdk.out.reveue

import android.content.Context
import android.util.Log
import java.util.Collections

object MBridgeRevenueManager {
    val tracked: MutableList<MBridgeRevenueParamsEntityForAdmob> = Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun track(context: Context, entity: MBridgeRevenueParamsEntityForAdmob) {
        Log.d("MBridgeRevenueManager", "track: $entity")
        tracked += entity
    }
}

class MBridgeRevenueParamsEntityForAdmob(val attributionPlatform: String, val attributionId: String?) {
    var valueMicros = 0L
        private set
    var currencyCode: String? = null
        private set
    var responseInfo: String? = null
        private set

    fun setAdmobRevenueInfo(precisionType: Int, valueMicros: Long, currencyCode: String) {
        this.valueMicros = valueMicros
        this.currencyCode = currencyCode
    }

    fun setAdmobResponseInfo(responseInfo: String) {
        this.responseInfo = responseInfo
    }

    override fun toString() = "MBridgeRevenue($attributionPlatform, $attributionId, $valueMicros $currencyCode, $responseInfo)"
}
