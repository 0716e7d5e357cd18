package ir.telvilia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int app_bg = 2131034142;
        public static int brand = 2131034147;
        public static int brand_dark = 2131034148;
        public static int brand_deep = 2131034149;
        public static int brand_soft = 2131034150;
        public static int ink = 2131034213;
        public static int line = 2131034214;
        public static int muted = 2131034869;
        public static int nav_item = 2131034870;
        public static int offline_icon = 2131034873;
        public static int white = 2131034896;

        private color() {}
    }

    public static final class drawable {
        public static int bg_offline_icon = 2131165305;
        public static int ic_account = 2131165321;
        public static int ic_cart = 2131165329;
        public static int ic_home = 2131165332;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_launcher_monochrome = 2131165336;
        public static int ic_orders = 2131165344;
        public static int ic_shop = 2131165346;
        public static int ic_splash_logo = 2131165347;
        public static int ic_wifi_off = 2131165348;

        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn = 2131230720;
        public static int vazirmatn_bold = 2131230721;
        public static int vazirmatn_regular = 2131230722;

        private font() {}
    }

    public static final class id {
        public static int bottomNav = 2131296343;
        public static int nav_account = 2131296529;
        public static int nav_cart = 2131296530;
        public static int nav_home = 2131296531;
        public static int nav_orders = 2131296532;
        public static int nav_shop = 2131296533;
        public static int offlineIcon = 2131296549;
        public static int offlineView = 2131296550;
        public static int pageProgress = 2131296569;
        public static int retryButton = 2131296590;
        public static int serverSettingsButton = 2131296621;
        public static int swipeRefresh = 2131296655;
        public static int webView = 2131296717;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131623936;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int cancel = 2131820587;
        public static int download_failed = 2131820592;
        public static int download_started = 2131820593;
        public static int exit_hint = 2131820596;
        public static int file_chooser_title = 2131820600;
        public static int image_upload = 2131820603;
        public static int invalid_url = 2131820604;
        public static int link_error = 2131820606;
        public static int nav_account = 2131820707;
        public static int nav_cart = 2131820708;
        public static int nav_home = 2131820709;
        public static int nav_orders = 2131820710;
        public static int nav_shop = 2131820711;
        public static int offline_text = 2131820712;
        public static int offline_title = 2131820713;
        public static int retry = 2131820719;
        public static int save = 2131820720;
        public static int server_dialog_message = 2131820725;
        public static int server_dialog_title = 2131820726;
        public static int server_settings = 2131820727;
        public static int storage_permission_denied = 2131820731;
        public static int webview_unavailable = 2131820732;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_TelviLia_NavLabel = 2131886554;
        public static int Theme_TelviLia = 2131886639;
        public static int Theme_TelviLia_Splash = 2131886640;
        public static int Widget_TelviLia_BottomNavIndicator = 2131886921;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132017152;

        private xml() {}
    }
}
