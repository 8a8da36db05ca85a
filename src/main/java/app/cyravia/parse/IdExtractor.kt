package app.cyravia.parse

import com.google.gson.JsonArray

class IdExtractor {
    companion object {

        @JvmStatic
        @JvmOverloads
        fun extractId(array: JsonArray, delimitador: String, lastChoice: Boolean = false): Int {
            var id = 0
            for (href in array) {
                if (href.asJsonObject.get("rel").asJsonPrimitive.asString.equals(delimitador, true)) {
                    id = href.asJsonObject.get("href").asJsonPrimitive.asString.substringAfter("$delimitador/").toInt()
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
