package com.elmerio.robot;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_bg = 0x7f04000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 0x7f050015;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090002;
    }

    public static final class style {
        private style() {}

        public static int Theme_Mimi = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin = 0x7f0c0000;

        public static int network_security_config = 0x7f0c0001;
    }
}
