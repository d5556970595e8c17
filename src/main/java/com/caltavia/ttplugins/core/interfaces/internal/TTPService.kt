/*
 * Exposes a version string, whose dotted number TTPUtils.parseServiceVersion can extract.
 */
package com.caltavia.ttplugins.core.interfaces.internal

/** A service of the SDK core that reports its version. */
interface TTPService {
    val serviceVersion: String
}
