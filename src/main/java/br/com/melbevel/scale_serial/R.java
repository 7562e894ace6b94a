package br.com.melbevel.scale_serial;

public final class R {
    private R() {}

    public static final class xml {
        public static int scale_serial_device_filter = 2131755010;

        private xml() {}
    }
}
