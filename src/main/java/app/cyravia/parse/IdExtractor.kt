/*
 * Pulls a numeric id out of a GLPI links array by matching each rel against a given name.
 */
package app.cyravia.parse

import com.google.gson.JsonArray

class IdExtractor {
    companion object {

        @JvmStatic
        @JvmOverloads
        fun extractId(array: JsonArray, delimitador: String, lastChoice: Boolean = false): Int {
            var id = 0
            for (link in array) {
                if (link.asJsonObject.get("rel").asJsonPrimitive.asString.equals(delimitador, true)) {
                    // With delimitador Ticket, an href ending in Ticket/17 gives 17; no match
                    // leaves 0, and lastChoice lets later matches overwrite earlier ones.
                    id = link.asJsonObject.get("href").asJsonPrimitive.asString.substringAfter("$delimitador/").toInt()
                    // break in first found, unless requested last href found
                    if (!lastChoice) {
                        break
                    }
                }
            }
            return id
        }
    }
}
