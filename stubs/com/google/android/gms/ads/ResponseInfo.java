// Stand-in for Google Mobile Ads' ResponseInfo (com.google.android.gms.ads): what a load answered.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

public final class ResponseInfo {
    private final String responseId;
    private final String mediationAdapterClassName;
    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final Bundle responseExtras;

    public ResponseInfo(String responseId, String mediationAdapterClassName,
                        AdapterResponseInfo loadedAdapterResponseInfo, Bundle responseExtras) {
        this.responseId = responseId;
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
        this.responseExtras = responseExtras;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    /**
     * This holds at most the one adapter that filled, unlike the library, where this lists every
     * mediation adapter the load tried, including those that failed.
     */
    public List<AdapterResponseInfo> getAdapterResponses() {
        return loadedAdapterResponseInfo == null ? Collections.emptyList() : Collections.singletonList(loadedAdapterResponseInfo);
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }

    @Override
    public String toString() {
        return "ResponseInfo(responseId=" + responseId + ", adapter=" + mediationAdapterClassName + ", extras=" + responseExtras + ")";
    }
}
