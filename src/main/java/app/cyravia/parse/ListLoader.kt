/*
 * Refills the cached category and location lists from org.json arrays, which are first re-parsed
 * into Gson trees by serializing them to text.
 */
package app.cyravia.parse

import app.gapp.DataCache
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Location
import org.json.JSONArray

class ListLoader {
    companion object {

        @JvmStatic
        fun loadCategories(array: JSONArray, userGapp: GlpiUser) {
            // The category list is reset to empty before filtering, and each row that remains goes
            // to addCategory.
            DataCache.setCategories(ArrayList())
            val categories = JsonParser.parseString(array.toString())

            for (category in categories.asJsonArray) {
                // helpdesk - hide categories that are not allowed
                if (userGapp.isHelpdesk){
                    // Only for helpdesk users: rows whose ITILCategory.is_helpdeskvisible is 0 are
                    // skipped, and a row without that field throws.
                    if (category.asJsonObject["ITILCategory.is_helpdeskvisible"].asInt == 0) continue
                }
                val objectCategory = category.asJsonObject
                addCategory(objectCategory)
            }
        }

        private fun addCategory(category: JsonObject) {
        }

        @JvmStatic
        fun loadLocations(array: JSONArray) {
            DataCache.setLocations(ArrayList())
            val locations = JsonParser.parseString(array.toString())

            for (location in locations.asJsonArray) {
                // Each row must carry all four Location fields; a missing one throws and leaves
                // the rows read so far in the new list.
                val locationObject = Location(
                    location.asJsonObject["Location.id"].asInt,
                    location.asJsonObject["Location.name"].asString,
                    location.asJsonObject["Location.completename"].asString,
                    location.asJsonObject["Location.Entity.completename"].asString
                )

                DataCache.getLocations().add(locationObject)
            }
        }
    }
}
