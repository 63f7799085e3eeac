package ir.melvarix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;

    public static int colorPrimary = 0x7f060033;

    public static int iconBackground = 0x7f06007b;

    public static int splashscreen_background = 0x7f0603c6;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_auth_headphone = 0x7f080077;

    public static int assets_auth_party_popper = 0x7f080078;

    public static int assets_auth_rocket = 0x7f080079;

    public static int assets_auth_video_game = 0x7f08007a;

    public static int assets_worldcampstrip = 0x7f08007b;

    public static int ic_launcher_background = 0x7f080104;

    public static int ic_notification = 0x7f08010d;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f08019c;

    public static int node_modules_exporouter_assets_arrow_right = 0x7f08019d;

    public static int node_modules_exporouter_assets_checkmark = 0x7f08019e;

    public static int node_modules_exporouter_assets_error = 0x7f08019f;

    public static int node_modules_exporouter_assets_file = 0x7f0801a0;

    public static int node_modules_exporouter_assets_forward = 0x7f0801a1;

    public static int node_modules_exporouter_assets_pkg = 0x7f0801a2;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f0801a3;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f0801a4;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f0801a5;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0801a6;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f0801a7;

    public static int node_modules_exporouter_assets_sitemap = 0x7f0801a8;

    public static int node_modules_exporouter_assets_unmatched = 0x7f0801a9;

    public static int rn_edit_text_material = 0x7f0801bb;

    public static int splashscreen_logo = 0x7f0801c3;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_background = 0x7f100001;

    public static int ic_launcher_foreground = 0x7f100002;

    public static int ic_launcher_monochrome = 0x7f100003;

    public static int ic_launcher_round = 0x7f100004;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_estedadbold = 0x7f120000;

    public static int assets_fonts_estedadextrabold = 0x7f120001;

    public static int assets_fonts_estedadmedium = 0x7f120002;

    public static int assets_fonts_estedadregular = 0x7f120003;

    public static int assets_fonts_estedadsemibold = 0x7f120004;

    public static int keep = 0x7f120006;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f12000a;
  }

  public static final class string {
    private string() {}

    public static int ExpoLocalization_forcesRTL = 0x7f130000;

    public static int ExpoLocalization_supportsRTL = 0x7f130001;

    public static int app_name = 0x7f130021;

    public static int expo_splash_screen_resize_mode = 0x7f1300bb;

    public static int expo_system_ui_user_interface_style = 0x7f1300bc;

    public static int media_projection_notification_text = 0x7f13014d;

    public static int media_projection_notification_title = 0x7f13014e;

    public static int ongoing_notification_channel_name = 0x7f13019b;

    public static int react_native_dev_server_ip = 0x7f1301a8;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_SplashScreen = 0x7f14028b;
  }
}
