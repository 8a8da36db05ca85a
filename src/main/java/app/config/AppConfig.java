/*
 * Compile-time constants that identify this build: the application id, build type, product and
 * client flavour names, version code and name, flavour suffix and edition. The values are all
 * primitive or String constants, so Java inlines them into the code that reads them. Any class
 * that uses a constant must be recompiled to see a changed value.
 */
package app.config;

/**
 * Compile-time app identity and build metadata for SelfService.
 */
public final class AppConfig {

    // -------------------------------------------------------------------------
    // Build flags
    // -------------------------------------------------------------------------

    /** Always false in this release build. */
    public static final boolean DEBUG = false;

    // -------------------------------------------------------------------------
    // Package
    // -------------------------------------------------------------------------

    public static final String APPLICATION_ID = "gal.tic.gapp.selfservice";

    // -------------------------------------------------------------------------
    // Build metadata
    // -------------------------------------------------------------------------

    public static final String BUILD_TYPE         = "release";
    /**
     * The combined flavour is the product flavour followed by the client flavour, so change them
     * together.
     */
    public static final String FLAVOR_COMBINED    = "SelfServiceDefaultClient";
    public static final String FLAVOR_PRODUCT     = "SelfService";
    public static final String FLAVOR_CLIENT      = "DefaultClient";
    /**
     * Android uses the version code to order updates, so each release installed over an earlier
     * one needs a larger value.
     */
    public static final int    VERSION_CODE       = 1030000;
    public static final String VERSION_NAME       = "1.3.0-selfservice";
    public static final String FLAVOR_SUFFIX      = "";

    // -------------------------------------------------------------------------
    // Edition
    // -------------------------------------------------------------------------

    public static final String EDITION            = "Free";
}
