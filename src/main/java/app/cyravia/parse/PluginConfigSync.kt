/*
 * Copies a JSON array of plugin entries into a ConfigGapp by writing status and version into fixed
 * slots of its pluginList. syncPlugins registers the extended plugin (and the essentials plugin
 * when selfService is false), then walks the array and routes each entry by its "directory" value
 * to one slot. Some branches force status 6 when the reported version's code is below a minimum,
 * and the credit, actualtime, tam and fusioninventory branches write status 20 when FeatureFlags
 * rejects the config's baseUrl. After the loop, an inactive gate slot (2 or 1) makes
 * setDefaultPlugins set slots 5, 3 and 6 to status 10, overwriting what the loop wrote there.
 */
package app.cyravia.parse

import app.cyravia.parse.VersionComparer.parseVersionCode
import app.gapp.FeatureFlags
import com.google.gson.JsonArray
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Plugin

/**
 * Parses the plugin list JSON and updates the plugin states in the app
 * configuration (ConfigGapp).
 */
class PluginConfigSync {

    companion object {

        /**
         * Parse the active plugin list and update plugin status in [configGapp].
         */
        @JvmStatic
        fun syncPlugins(array: JsonArray, configGapp: ConfigGapp) {
            // Self-service builds skip the gappessentials plugin
            val selfService = "SelfService".equals("full", ignoreCase = true)

            if (!selfService) {
                // These registrations run before the loop, so the gappessentials and gappextended
                // branches write to slots 1 and 2 without an add call of their own.
                configGapp.addGappEssentialsPlugin()
            }
            configGapp.addGappExtendedPlugin()

            for (i in 0 until array.size()) {
                val plugin = array.get(i).asJsonObject
                // Gson returns null for a missing key, so an entry without "directory" throws on
                // asString and stops the sync. A directory matching no branch is ignored, and a
                // repeated directory overwrites the earlier values.
                val dir = plugin.get("directory")
                when (dir.asString) {

                    "gappextended" -> {
                        // The "version" string is kept in packageName.
                        configGapp.pluginList[2].status = plugin.get("state").asInt
                        configGapp.pluginList[2].packageName = plugin.get("version").asString
                        // The minimum check runs after the state copy, so it overrides it. For
                        // example, if "1.1.0" yields a lower code than "1.1.2", a gappextended
                        // entry with state 1 and version "1.1.0" ends with status 6.
                        if (parseVersionCode(plugin.get("version").asString) < parseVersionCode("1.1.2")) {
                            configGapp.pluginList[2].status = 6
                        }
                    }

                    "gappessentials" -> {
                        // In the selfService case, the slot-1 write is skipped but the entry is
                        // still matched, so it falls into no other branch.
                        if (!selfService) {
                            configGapp.pluginList[1].status = plugin.get("state").asInt
                            configGapp.pluginList[1].packageName = plugin.get("version").asString
                            if (parseVersionCode(plugin.get("version").asString) < parseVersionCode("1.1.0")) {
                                configGapp.pluginList[1].status = 6
                            }
                        }
                    }

                    "rcsangola" -> {
                        // Each of these add calls runs before its slot index is written.
                        configGapp.addRcsAngolaPlugin()
                        configGapp.pluginList[8].status = plugin.get("state").asInt
                        configGapp.pluginList[8].packageName = plugin.get("version").asString
                    }

                    "credit" -> {
                        configGapp.addCreditPlugin()
                        // When the flag check fails, only status is written, so packageName keeps
                        // its earlier value.
                        if (FeatureFlags.isValueAllowed(configGapp.baseUrl)) {
                            configGapp.pluginList[6].status = plugin.get("state").asInt
                            configGapp.pluginList[6].packageName = plugin.get("version").asString
                            if (parseVersionCode(plugin.get("version").asString) < parseVersionCode("1.6.3")) {
                                configGapp.pluginList[6].status = 6
                            }
                        } else {
                            configGapp.pluginList[6].status = 20
                        }
                    }

                    "actualtime" -> {
                        configGapp.addActualtimePlugin()
                        if (FeatureFlags.isValueAllowed(configGapp.baseUrl)) {
                            configGapp.pluginList[5].status = plugin.get("state").asInt
                            configGapp.pluginList[5].packageName = plugin.get("version").asString
                            if (parseVersionCode(plugin.get("version").asString) < parseVersionCode("1.3.0")) {
                                configGapp.pluginList[5].status = 6
                            }
                        } else {
                            configGapp.pluginList[5].status = 20
                        }
                    }

                    "behaviors" -> {
                        configGapp.addBehavioursPlugin()
                        configGapp.pluginList[4].status = plugin.get("state").asInt
                        configGapp.pluginList[4].packageName = plugin.get("version").asString
                    }

                    "tam" -> {
                        configGapp.addTamPlugin()
                        if (FeatureFlags.isValueAllowed(configGapp.baseUrl)) {
                            configGapp.pluginList[3].status = plugin.get("state").asInt
                            configGapp.pluginList[3].packageName = plugin.get("version").asString
                            if (parseVersionCode(plugin.get("version").asString) < parseVersionCode("1.1.0")) {
                                configGapp.pluginList[3].status = 6
                            }
                        } else {
                            configGapp.pluginList[3].status = 20
                        }
                    }

                    "fusioninventory" -> {
                        // Unlike credit, actualtime and tam, this branch has no minimum-version
                        // check.
                        configGapp.addFusionInventoryPlugin()
                        if (FeatureFlags.isValueAllowed(configGapp.baseUrl)) {
                            configGapp.pluginList[7].status = plugin.get("state").asInt
                            configGapp.pluginList[7].packageName = plugin.get("version").asString
                        } else {
                            configGapp.pluginList[7].status = 20
                        }
                    }
                }
            }

            // The gate slot follows the same selfService choice as the registrations above: slot 2
            // if true, slot 1 if false.
            if (selfService) {
                if (!configGapp.pluginList[2].isActive) {
                    // This runs after the loop, so status 10 replaces any 6 or 20 already set on
                    // slots 5, 3 and 6.
                    setDefaultPlugins(configGapp)
                }
            } else {
                if (!configGapp.pluginList[1].isActive) {
                    setDefaultPlugins(configGapp)
                }
            }
        }

        /**
         * Set the actualtime, tam and credit plugins to state 10.
         */
        @JvmStatic
        fun setDefaultPlugins(configGapp: ConfigGapp) {
            (configGapp.pluginList[5] as Plugin?)?.status = 10
            (configGapp.pluginList[3] as Plugin?)?.status = 10
            (configGapp.pluginList[6] as Plugin?)?.status = 10
        }
    }
}
