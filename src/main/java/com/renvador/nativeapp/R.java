package com.renvador.nativeapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int iconBackground = 0x7f02000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040015;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0c0000;
    }
}
