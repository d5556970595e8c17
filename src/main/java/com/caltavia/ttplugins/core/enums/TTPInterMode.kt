/*
 * Two singleton states; because the class is sealed, a when over it needs no else branch.
 */
package com.caltavia.ttplugins.core.enums

/** How the host configures interstitials. */
sealed class TTPInterMode {
    object Enabled : TTPInterMode()
    object Disabled : TTPInterMode()
}
