package com.caltavia.ttplugins.cloudx;

public final class R {
    private R() {
    }
}
