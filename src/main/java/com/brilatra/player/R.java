package com.brilatra.player;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground_inset = 0x7f0800ac;
        public static int ic_notification_smp = 0x7f0800ad;
        public static int rn_edit_text_material = 0x7f0800c0;
        public static int src_assets_icon_for_app = 0x7f0800c1;
        public static int src_assets_notification_heart_filled = 0x7f0800c2;
        public static int src_assets_notification_heart_outline = 0x7f0800c3;
        public static int src_assets_notification_next = 0x7f0800c4;
        public static int src_assets_reg_page_icon = 0x7f0800c5;
        public static int src_assets_reg_page_logo = 0x7f0800c6;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001d;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06003e;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 0x7f0b0006;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f110007;
    }
}
