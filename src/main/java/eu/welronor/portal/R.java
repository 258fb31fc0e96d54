package eu.welronor.portal;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int atlas_background  = 0x7f05001d;
        public static int atlas_red         = 0x7f05001e;
        public static int atlas_yellow      = 0x7f05001f;
        public static int black             = 0x7f050024;
        public static int white             = 0x7f050314;
    }

    public static final class drawable {
        private drawable() {}

        public static int atlas_logo       = 0x7f070077;
        public static int ic_atlas         = 0x7f07009d;
        public static int ic_notification  = 0x7f0700ae;
    }

    public static final class id {
        private id() {}

        public static int offlineView  = 0x7f080124;
        public static int progress     = 0x7f080145;
        public static int retryButton  = 0x7f08014c;
        public static int rootContainer = 0x7f080152;
        public static int swipeRefresh = 0x7f08018c;
        public static int webView      = 0x7f0801ca;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int app_name                   = 0x7f0f001c;
        public static int gcm_defaultSenderId        = 0x7f0f0047;
        public static int google_api_key             = 0x7f0f0048;
        public static int google_app_id              = 0x7f0f0049;
        public static int google_crash_reporting_api_key = 0x7f0f004a;
        public static int google_storage_bucket      = 0x7f0f004b;
        public static int offline_text               = 0x7f0f00b3;
        public static int offline_title              = 0x7f0f00b4;
        public static int project_id                 = 0x7f0f00ba;
        public static int retry                      = 0x7f0f00bb;
    }

    public static final class style {
        private style() {}

        public static int Theme_AtlasPortal = 0x7f100221;
    }
}
