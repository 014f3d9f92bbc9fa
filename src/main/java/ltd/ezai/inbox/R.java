package ltd.ezai.inbox;

/**
 * Identificatori delle risorse dichiarate nei file XML dell'app.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_stat = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  /* stringhe dell'interfaccia */
  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;

    public static int login_busy = 0x7f090009;
    public static int login_button = 0x7f09000a;
    public static int login_host_hint = 0x7f09000b;
    public static int login_pass_hint = 0x7f09000c;
    public static int login_title = 0x7f09000d;
    public static int login_user_hint = 0x7f09000e;

    public static int messages_channel = 0x7f09000f;
    public static int service_channel = 0x7f090010;

    public static int service_running = 0x7f090011;
    public static int service_running_detail = 0x7f090012;

    public static int session_expired_title = 0x7f090014;
    public static int session_expired_body = 0x7f090013;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f0c0000;
  }
}
