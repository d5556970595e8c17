/*
 * Notified through its single callback when CloudX configuration changes; the callback carries no
 * data.
 */
package com.caltavia.ttplugins.cloudx.config;

public interface CloudXConfigListener {
    void onCloudXConfigChanged();
}
