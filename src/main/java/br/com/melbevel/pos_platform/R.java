package br.com.melbevel.pos_platform;

public final class R {
    private R() {}

    public static final class xml {
        public static int kiosk_device_admin = 2131755009;

        private xml() {}
    }
}
