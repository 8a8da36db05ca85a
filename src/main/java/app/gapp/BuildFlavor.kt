/*
 * Answers build-variant checks by comparing AppConfig strings while ignoring case, so "full" and
 * "FULL" both match.
 */
package app.gapp

import app.config.AppConfig

/**
 * Flavour and build-type checks, answered from the build identity in AppConfig.
 */
object BuildFlavor {

    @JvmStatic
    fun isFull() = AppConfig.FLAVOR_PRODUCT.equals("Full", true)

    /**
     * Debug holds when either the DEBUG flag or the build-type name says so.
     */
    @JvmStatic
    fun isDebug() = AppConfig.DEBUG || AppConfig.BUILD_TYPE.equals("debug", true)

    // Any client other than the default one is a custom build.
    @JvmStatic
    fun isCustomFlavor() = !AppConfig.FLAVOR_CLIENT.equals("DefaultClient", true)

    @JvmStatic
    fun isSelfServiceFull() =
        AppConfig.FLAVOR_PRODUCT.equals("SelfService", true) && AppConfig.EDITION.equals("Full", true)
}
