package app.gapp.core.api

import app.cyravia.parse.VersionComparer

/**
 * Server-version gate for the plugin features of the main screen.
 */
object ServerFeatures {
    /** Oldest server version whose plugin API the app uses (GappSettings.getApiPath moves it at 9.5). */
    private const val MIN_VERSION = "9.5"

    /** True when the server version (ConfigGapp.appToken, e.g. "9.5.7") is MIN_VERSION or newer. */
    @JvmStatic
    fun isSupported(version: String): Boolean =
        VersionComparer.parseVersionCode(MIN_VERSION) <= VersionComparer.parseVersionCode(version)
}
