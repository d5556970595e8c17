package com.caltavia.ttplugins.cloudx.common;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class CloudXAdapterNames {
    /**
     * listOf returns a read-only list; adding or removing entries throws
     * UnsupportedOperationException.
     */
    public static final List adapterNames = CollectionsKt.listOf("cloudx-mintegral");
}
