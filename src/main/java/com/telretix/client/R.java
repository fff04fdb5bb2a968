package com.telretix.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_add = 0x7f050001;
    public static int ic_launcher = 0x7f050003;
    public static int ic_launcher_background = 0x7f050004;
    public static int ic_launcher_foreground = 0x7f050005;
    public static int ic_more_vert = 0x7f050006;
    public static int ic_keyboard = 0x7f050002;
    public static int ic_volume_off = 0x7f050007;
    public static int ic_volume_up = 0x7f050008;
    public static int epatrollm_logo = 0x7f050000;
  }

  public static final class id {
    private id() {}

    public static int app_version_label = 0x7f020000;
    public static int contour_button = 0x7f020001;
    public static int conversation = 0x7f020002;
    public static int device_token_input = 0x7f020003;
    public static int display_settings = 0x7f020004;
    public static int manual_input_toggle = 0x7f020005;
    public static int message_input = 0x7f020006;
    public static int message_status = 0x7f020007;
    public static int record_message = 0x7f020008;
    public static int send_message = 0x7f020009;
    public static int session_indicator = 0x7f02000a;
    public static int update_app = 0x7f02000b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_round = 0x7f030001;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f040000;
  }
}
