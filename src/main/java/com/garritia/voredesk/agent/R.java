package com.garritia.voredesk.agent;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launcher_foreground = 0x7f020000;
        private drawable() {}
    }

    public static final class color {
        public static int launcher_background = 0x7f010000;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_description = 0x7f040000;
        private string() {}
    }

    public static final class xml {
        public static int accessibility_service = 0x7f050000;
        private xml() {}
    }
}
