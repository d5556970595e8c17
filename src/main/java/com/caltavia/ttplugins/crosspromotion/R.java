package com.caltavia.ttplugins.crosspromotion;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f120028;

        private string() {}
    }
}
