/*
 * Empty interface with no methods, implemented by MainThreadDispatcher.
 */
package com.caltavia.ttplugins.cloudx.common;

public interface CloudXDispatcher {
}
