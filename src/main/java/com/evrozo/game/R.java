package com.evrozo.game;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int gameView = 0x7f080061;
        public static int previewView = 0x7f08007f;
        public static int switchCamera = 0x7f0800a2;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int switch_camera = 0x7f0d0038;
    }

    public static final class style {
        private style() {}
        public static int Theme_EvroZo = 0x7f0e010a;
    }

    public static final class color {
        private color() {}
        public static int icon_bg = 0x7f050040;
        public static int sky = 0x7f05005d;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_round_button = 0x7f07004f;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int ic_switch_camera = 0x7f070074;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
}
