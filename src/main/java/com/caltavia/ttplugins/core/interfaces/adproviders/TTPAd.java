/*
 * The common face of an ad of any format: the request id can be set after the ad is created,
 * loadAd takes a network ad id, and the four impression getters return null unless an
 * implementation overrides them.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

/** One ad of any format, as the SDK core reports it. */
public interface TTPAd {
    String getAdRequestId();

    void setAdRequestId(String adRequestId);

    String getAdNetwork();

    boolean isLoaded();

    void loadAd(String networkAdId);

    String getAdSourceInstanceId();

    String getMediationAbTestName();

    String getMediationGroupName();

    String getAbTestVariantName();

    /** Adapter class name and latency of each adapter the response tried. */
    List<?> getAdapterResponseInfo();

    default String getAdSourceName() {
        return null;
    }

    default String adImpressionAdUnitId() {
        return null;
    }

    default String adImpressionNetworkName() {
        return null;
    }

    default String adImpressionAdFormat() {
        return null;
    }
}
