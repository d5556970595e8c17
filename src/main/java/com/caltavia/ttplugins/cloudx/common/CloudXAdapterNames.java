package com.caltavia.ttplugins.cloudx.common;

import java.util.Collections;
import java.util.List;

public abstract class CloudXAdapterNames {
    /**
     * A read-only list; adding or removing entries throws UnsupportedOperationException.
     */
    public static final List<String> adapterNames = Collections.singletonList("cloudx-mintegral");
}
