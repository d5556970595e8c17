/*
 * Hands modules the host's Activity through one method, fetched from the service registry.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;

/** The host's app info service: the activity the ads run on. */
public interface TTPAppInfo {
    Activity getActivity();
}
