package com.privazo.live_social;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 2131099734;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_nh = 2131230865;
        public static int launch_background = 2131230866;
        public static int launch_logo = 2131230867;
        public static int launch_system_icon = 2131230868;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int default_web_client_id = 2131689554;
        public static int facebook_app_id = 2131689564;
        public static int facebook_client_token = 2131689565;
        public static int fb_login_protocol_scheme = 2131689569;
        public static int gcm_defaultSenderId = 2131689578;
        public static int google_api_key = 2131689582;
        public static int google_app_id = 2131689583;
        public static int project_id = 2131689584;
        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131755173;
        public static int NormalTheme = 2131755174;
        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131886083;
        private xml() {}
    }

}
