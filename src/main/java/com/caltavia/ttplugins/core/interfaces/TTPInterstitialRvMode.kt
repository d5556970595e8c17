/*
 * Single-constant enum naming the mode passed to the two-argument show.
 */
package com.caltavia.ttplugins.core.interfaces

/** How an interstitial is shown. */
enum class TTPInterstitialRvMode {
    TTP_INTER_NORMAL,
}
