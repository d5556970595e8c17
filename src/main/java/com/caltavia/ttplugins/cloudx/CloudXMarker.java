/*
 * Empty final class declaring no members or behavior.
 */
package com.caltavia.ttplugins.cloudx;

public final class CloudXMarker {
}
