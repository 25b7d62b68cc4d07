package business.softii.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "business.softii.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "selfhostedProd";
  public static final int VERSION_CODE = 214;
  public static final String VERSION_NAME = "3.114";
  public static final String FLAVOR_audience = "selfhosted";
  public static final String FLAVOR_environment = "prod";
  public static final String SANTANDER_ENV = "PROD";
  // A run points it elsewhere with -Dsoftii.crashWebhookUrl=...
  public static final String SLACK_CRASH_WEBHOOK_URL = System.getProperty("softii.crashWebhookUrl", "https://hooks.slack.com/services/PLACEHOLDER/PLACEHOLDER/PLACEHOLDER");
  public static final boolean IS_SANTANDER = false;
}
