/*
 * Appends one Item per element of a JSON array to GLPIClass.items, taking its type from itemtype,
 * its name from items_id, and its id and link from the links entry whose rel equals that type.
 */
package app.cyravia.parse

import com.google.gson.JsonArray
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.Item

class ItemParser {
    companion object {

        @JvmStatic
        @Throws(Exception::class)
        fun loadItems(array: JsonArray) {
            for (arrayItem in array) {

                val type = arrayItem.asJsonObject.get("itemtype").asString
                var id = 0
                var link: String? = null
                val links = arrayItem.asJsonObject.get("links")
                links.asJsonArray.forEach {
                    if (it.asJsonObject.get("rel").asString == type) {
                        link = it.asJsonObject.get("href").asString
                        // The id is the last path segment, so an href ending in /Computer/9 gives
                        // 9; with no matching link, id stays 0 and link becomes empty.
                        id = link!!.substringAfterLast("/").toInt()
                    }
                }
                val name = arrayItem.asJsonObject.get("items_id").asString
                val itemObject = Item(
                    id,
                    name,
                    type,
                    link ?: ""
                )

                GLPIClass.items.add(itemObject)
            }
        }
    }
}
