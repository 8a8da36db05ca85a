/*
 * Holds an API error as a header and a message. It is built either from a two-item JSON array or
 * from a message alone, and the header falls back to a given default when it is blank.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker
import com.google.gson.JsonArray

@Suppress("unused")
@RuntimeMarker
class GlpiApiError(
    private val errorHeader: String = "",
    val errorMessage: String = "",
) {

    fun containsIgnoreCase(text: String) = errorHeader.contains(text, ignoreCase = true) || errorMessage.contains(text, ignoreCase = true)


    companion object {

        // Element 0 becomes the header and element 1 the message, so a shorter array throws.
        fun fromJsonArray(array: JsonArray) = GlpiApiError(array[0].asString, array[1].asString)

        fun fromMessage(message: String) = GlpiApiError(errorMessage = message)

        fun fromJson(array: JsonArray) = fromJsonArray(array)

        fun createError(message: String) = fromMessage(message)
    }

    fun getHeaderOrDefault(defaultError: String) = errorHeader.ifBlank { defaultError }

    fun getErrorCode(defaultError: String) = getHeaderOrDefault(defaultError)

    override fun toString() = errorMessage
}
