package business.softii.app;

/**
 * Wrapper class for the application's resource identifiers.
 * The constant values may not be compile time constants.
 */
public final class R {

  private R() {
     // Utility class.
  }

  /**
   * Internal resource identifiers for layout
   */
  public static final class layout {

    /**
     * Identifier of activity_main layout.
     */
    public static int activity_main = 0x7f0c001d;

    /**
     * Constructor used to inhibit the instantiation of {@code layout}.
     */
    private layout() {
       // Utility class.
    }
  }

  /**
   * Internal resource identifiers for string
   */
  public static final class string {

    /**
     * Identifier of app_name string.
     */
    public static int app_name = 0x7f12001c;

    /**
     * Identifier of custom_url_scheme string.
     */
    public static int custom_url_scheme = 0x7f120043;

    /**
     * Identifier of gcm_defaultSenderId string.
     */
    public static int gcm_defaultSenderId = 0x7f120056;

    /**
     * Identifier of google_api_key string.
     */
    public static int google_api_key = 0x7f12005a;

    /**
     * Identifier of google_app_id string.
     */
    public static int google_app_id = 0x7f12005b;

    /**
     * Identifier of google_crash_reporting_api_key string.
     */
    public static int google_crash_reporting_api_key = 0x7f12005c;

    /**
     * Identifier of google_storage_bucket string.
     */
    public static int google_storage_bucket = 0x7f12005d;

    /**
     * Identifier of package_name string.
     */
    public static int package_name = 0x7f1200cb;

    /**
     * Identifier of project_id string.
     */
    public static int project_id = 0x7f1200d2;

    /**
     * Identifier of title_activity_main string.
     */
    public static int title_activity_main = 0x7f1200dc;

    /**
     * Constructor used to inhibit the instantiation of {@code string}.
     */
    private string() {
       // Utility class.
    }
  }

  /**
   * Internal resource identifiers for navigation
   */
  public static final class navigation {

    /**
     * Identifier of nav_graph navigation.
     */
    public static int nav_graph = 0x7f0f0000;

    /**
     * Constructor used to inhibit the instantiation of {@code navigation}.
     */
    private navigation() {
       // Utility class.
    }
  }

  /**
   * Internal resource identifiers for color
   */
  public static final class color {

    /**
     * Identifier of ic_launcher_background color.
     */
    public static int ic_launcher_background = 0x7f060072;

    /**
     * Constructor used to inhibit the instantiation of {@code color}.
     */
    private color() {
       // Utility class.
    }
  }

  /**
   * Internal resource identifiers for drawable
   */
  public static final class drawable {

    /**
     * Identifier of ic_launcher_background drawable.
     */
    public static int ic_launcher_background = 0x7f0800aa;

    /**
     * Identifier of ic_launcher_foreground drawable.
     */
    public static int ic_launcher_foreground = 0x7f0800ab;

    /**
     * Identifier of splash drawable.
     */
    public static int splash = 0x7f0800fd;

    /**
     * Identifier of splash_icon drawable.
     */
    public static int splash_icon = 0x7f0800fe;

    /**
     * Constructor used to inhibit the instantiation of {@code drawable}.
     */
    private drawable() {
       // Utility class.
    }
  }

  /**
   * Internal resource identifiers for mipmap
   */
  public static final class mipmap {

    /**
     * Identifier of ic_launcher mipmap.
     */
    public static int ic_launcher = 0x7f0e0000;

    /**
     * Identifier of ic_launcher_foreground mipmap.
     */
    public static int ic_launcher_foreground = 0x7f0e0001;

    /**
     * Identifier of ic_launcher_round mipmap.
     */
    public static int ic_launcher_round = 0x7f0e0002;

    /**
     * Constructor used to inhibit the instantiation of {@code mipmap}.
     */
    private mipmap() {
       // Utility class.
    }
  }

  /**
   * Internal resource identifiers for id
   */
  public static final class id {

    /**
     * Identifier of FirstFragment id.
     */
    public static int FirstFragment = 0x7f090005;

    /**
     * Identifier of SecondFragment id.
     */
    public static int SecondFragment = 0x7f09000d;

    /**
     * Identifier of action_FirstFragment_to_SecondFragment id.
     */
    public static int action_FirstFragment_to_SecondFragment = 0x7f090035;

    /**
     * Identifier of action_SecondFragment_to_FirstFragment id.
     */
    public static int action_SecondFragment_to_FirstFragment = 0x7f090036;

    /**
     * Identifier of nav_graph id.
     */
    public static int nav_graph = 0x7f090142;

    /**
     * Constructor used to inhibit the instantiation of {@code id}.
     */
    private id() {
       // Utility class.
    }
  }

  /**
   * Internal resource identifiers for style
   */
  public static final class style {

    /**
     * Identifier of AppTheme style.
     */
    public static int AppTheme = 0x7f130009;

    /**
     * Identifier of AppTheme_NoActionBar style.
     */
    public static int AppTheme_NoActionBar = 0x7f13000b;

    /**
     * Identifier of AppTheme_NoActionBarLaunch style.
     */
    public static int AppTheme_NoActionBarLaunch = 0x7f13000c;

    /**
     * Constructor used to inhibit the instantiation of {@code style}.
     */
    private style() {
       // Utility class.
    }
  }

  /**
   * Internal resource identifiers for xml
   */
  public static final class xml {

    /**
     * Identifier of config xml.
     */
    public static int config = 0x7f150000;

    /**
     * Identifier of file_paths xml.
     */
    public static int file_paths = 0x7f150001;

    /**
     * Identifier of network_security_config xml.
     */
    public static int network_security_config = 0x7f150003;

    /**
     * Identifier of usb_device_filter xml.
     */
    public static int usb_device_filter = 0x7f150004;

    /**
     * Constructor used to inhibit the instantiation of {@code xml}.
     */
    private xml() {
       // Utility class.
    }
  }
}
