package com.telretix.client;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int epatrollm_logo = 2130771968;
        public static int ic_add = 2130771969;
        public static int ic_keyboard = 2130771970;
        public static int ic_launcher = 2130771971;
        public static int ic_launcher_background = 2130771972;
        public static int ic_launcher_foreground = 2130771973;
        public static int ic_more_vert = 2130771974;
        public static int ic_volume_off = 2130771975;
        public static int ic_volume_up = 2130771976;
    }

    public static final class id {
        private id() {}

        public static int app_version_label = 2130837504;
        public static int conversation = 2130837505;
        public static int device_token_input = 2130837506;
        public static int display_settings = 2130837507;
        public static int manual_input_toggle = 2130837508;
        public static int message_input = 2130837509;
        public static int message_status = 2130837510;
        public static int record_message = 2130837511;
        public static int send_message = 2130837512;
        public static int session_indicator = 2130837513;
        public static int update_app = 2130837514;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2130968576;
    }
}
