package com.caltavia.ttplugins.core;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f120028;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f150004;
        public static int network_security_config = 0x7f150006;
    }
}
