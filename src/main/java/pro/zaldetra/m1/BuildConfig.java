package pro.zaldetra.m1;

/**
 * Static build metadata.
 */
public final class BuildConfig {

    /** Marks whether this binary was compiled with Android's debug build type. */
    public static final boolean DEBUG = false;

    /** Android application id. */
    public static final String APPLICATION_ID = "com.tenantco.erp";

    /** Names the active Gradle build type. */
    public static final String BUILD_TYPE = "release";

    /** Product flavor this build was made from. */
    public static final String FLAVOR = "renewable";

    /** Brand of this build. */
    public static final String BRAND = "renewable";

    /** Default server base URL. */
    public static final String DEFAULT_BASE_URL = "https://tenantco.example";

    /** Android version code. */
    public static final int VERSION_CODE = 5;

    /** Human-readable application version. */
    public static final String VERSION_NAME = "1.3.0";

}
