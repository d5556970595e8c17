/*
 * Two singleton states; because the class is sealed, a when over it needs no else branch.
 */
package com.caltavia.ttplugins.core.enums

/** How the host configures rewarded ads. */
sealed class TTPRvMode {
    object Enabled : TTPRvMode()
    object Disabled : TTPRvMode()
}
