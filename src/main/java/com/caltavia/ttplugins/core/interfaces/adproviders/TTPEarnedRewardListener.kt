/*
 * A single-method interface, so a Kotlin lambda can receive the amount, label and network.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

fun interface TTPEarnedRewardListener {
    fun onUserEarnedReward(amount: Int, label: String, network: String)
}
