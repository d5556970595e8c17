package com.caltavia.ttplugins.cloudx.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds a handler bound to the main looper.
 */
public final class MainThreadDispatcher implements CloudXDispatcher {
    /**
     * Work posted here runs on the main thread, whichever thread posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

}
