package app.config2

import android.content.Context
import androidx.preference.PreferenceManager
import app.cyravia.parse.VersionComparer
import gal.tic.gapp.elementos.ConfigGapp

class GappSettings {
    companion object Companion {
        // Constantes booleanas
        const val DEBUG_ENABLED = true

        // Constantes de tipo Int
        const val MAX_ATTEMPTS = 5
        const val DEFAULT_LIMIT = 80
        const val RETRY_COUNT = 3

        // Constantes de tipo Float
        const val DEFAULT_SCALE = 40f

        // Constantes de tipo String
        const val EMPTY_VALUE = ""
        const val LEGAL_LICENSE_URL = "https://vendor.example/en/gapp-legal-license/"
        const val API_REST_PATH = "/plugins/gappessentials/apirest.php"
        const val DOCUMENT_PATH_PREFIX = "/front/document.send.php?file=_pictures/"
        const val VERSION_A = "1.1.0"
        const val VERSION_B = "1.1.2"
        const val VERSION_C = "1.3.0"
        const val VERSION_D = "1.1.0"
        const val VERSION_E = "1.6.3"

        /**
         * Load global configuration parameters:
         * - protocol
         * - server_address
         */
        @JvmStatic
        fun loadConfig(context: Context?, configGapp: ConfigGapp) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The defaults apply only when the key is absent, so the `!!` expects a stored value
            // to be non-null.
            configGapp.scheme = sharedPreferences.getString("protocol", "http")!!
            configGapp.host = sharedPreferences.getString("server_address", "path/to/glpi")!!
            // This is always the fixed "apirest.php" and is not read from preferences.
            configGapp.apiRestPath = "apirest.php"
        }

        /**
         * Get the API endpoint path depending on the version check.
         *
         * - When the check against version 9.5 passes, /plugins/ is replaced by /marketplace/
         * - Otherwise, the path remains /plugins
         *
         * @param configGapp Application configuration
         * @return The correct API endpoint path based on the version
         */
        @JvmStatic
        fun getApiPath(configGapp: ConfigGapp): String {
            val pathPlugins = API_REST_PATH
            return if (VersionComparer.isVersionSupported("9.5", configGapp)) {
                // Only the "/plugins/" segment changes, so API_REST_PATH becomes
                // "/marketplace/gappessentials/apirest.php".
                pathPlugins.replace("/plugins/", "/marketplace/")
            } else {
                pathPlugins
            }
        }

        /**
         * Check if the GappEssentials plugin is marked as active in the configuration.
         *
         * @param configGapp Application configuration
         * @return `true` if the plugin is active, `false` otherwise
         */
        @JvmStatic
        fun isPluginEnabled(configGapp: ConfigGapp): Boolean {
            // Index 1 is read directly, so pluginList must hold at least two entries or this
            // throws IndexOutOfBoundsException.
            return configGapp.pluginList[1].isActive
        }

        /**
         * The GappEssentials documents endpoint already returns each document's full details, so
         * they are complete whenever the plugin is active.
         */
        @JvmStatic
        fun isDocumentAccessEnabled(configGapp: ConfigGapp): Boolean = isPluginEnabled(configGapp)
    }
}
