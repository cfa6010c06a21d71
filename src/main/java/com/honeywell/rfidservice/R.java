package com.honeywell.rfidservice;

public final class R {

    private R() { }

    public static final class drawable {

        private drawable() { }

        public static int barcode_example_icon = 0x7f080050;
        public static int ic_launcher = 0x7f0800b0;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f11002e;
    }
}
