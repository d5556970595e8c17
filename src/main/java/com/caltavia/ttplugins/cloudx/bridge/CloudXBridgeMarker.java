/*
 * Empty interface declaring no methods; implementing it only marks a type.
 */
package com.caltavia.ttplugins.cloudx.bridge;

public interface CloudXBridgeMarker {
}
