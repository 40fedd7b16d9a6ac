package sg.talvirix.bigbait.kitchen;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int certificate_error = 0x7f040001;
        public static final int connection_error = 0x7f040002;
        public static final int exit = 0x7f040003;
        public static final int exit_message = 0x7f040004;
        public static final int exit_title = 0x7f040005;
        public static final int loading = 0x7f040006;
        public static final int navigation_error = 0x7f040007;
        public static final int renderer_error = 0x7f040008;
        public static final int retry = 0x7f040009;
        public static final int server_error = 0x7f04000a;
        public static final int stay = 0x7f04000b;
    }

    public static final class style {
        public static final int KitchenTheme = 0x7f050000;
    }

    public static final class drawable {
        public static final int ic_kitchen = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class color {
        public static final int icon_background = 0x7f010000;
    }
}
