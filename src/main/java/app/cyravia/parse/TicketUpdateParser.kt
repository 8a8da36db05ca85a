/*
 * Turns one ticket object from a single-item response into the Ticket stored on the given
 * GlpiUser. updateTicket first takes the last editor and recipient ids from the links array. It
 * then converts the content to styled text, parses the dates with FORMATTER and builds the Ticket,
 * marking it as owned when the recipient id equals the user's id. It returns the Entity id read
 * from the same links array.
 */
package app.cyravia.parse

import androidx.core.text.HtmlCompat
import app.gapp.GappTasks
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Ticket
import org.threeten.bp.LocalDateTime

class TicketUpdateParser {
    companion object {
        @JvmStatic
        fun updateTicket(jsonObject: JsonObject, id: Int, userGapp: GlpiUser, configGapp: ConfigGapp): Int {
            // Both ids stay 0 when the matching user field is "0", so ownerId is 0 when no
            // recipient is set.
            var lastEditorId = 0
            var ownerId = 0
            // The "and false" conditions keep the lookup of unknown users switched off
            if (jsonObject["users_id_lastupdater"].asString != "0") {
                // The id comes from the links array, not from the users_id_lastupdater value
                // itself.
                lastEditorId = IdExtractor.extractId(jsonObject["links"].asJsonArray, "User", false)
                if ((GLPIClass.statusNames[lastEditorId] == null) and false) {
                    GLPIClass.integerIds.add(lastEditorId)
                }
            }
            if (jsonObject["users_id_recipient"].asString != "0") {
                // The third argument is true only when a last editor id was found above.
                ownerId = IdExtractor.extractId(jsonObject["links"].asJsonArray, "User", lastEditorId != 0)
                if ((GLPIClass.statusNames[ownerId] == null) and false) {
                    GLPIClass.integerIds.add(ownerId)
                }
            }
            if (GLPIClass.integerIds.isNotEmpty() and false) {
                GappTasks.UserResolver.fetchUsers(GLPIClass.integerIds, userGapp, configGapp)
            }
            val contentRaw = jsonObject["content"].asString
            // Content that still holds escaped markup ("&lt;") goes through HtmlText.
            // Anything else is read directly as HTML in legacy mode.
            val span = if (contentRaw.contains("&lt;")) HtmlText.toSpanned(contentRaw) else HtmlCompat.fromHtml(contentRaw, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // A JSON null, a missing field, or a string that does not match FORMATTER's pattern
            // all give null here instead of throwing.
            val timeToResolve = runCatching {
                val value = jsonObject["time_to_resolve"]
                if (value is JsonNull) null else LocalDateTime.parse(value.asString, FORMATTER)
            }.getOrNull()

            // When no recipient is set, ownerId is 0, so the ownership flag is true only if userId
            // is also 0. The entity is passed as its raw id string, not as a name.
            userGapp.ticket = Ticket(
                id,
                jsonObject["status"].asInt,
                jsonObject["type"].asInt,
                jsonObject["name"].asString,
                jsonObject["entities_id"].asString,
                span,
                LocalDateTime.parse(jsonObject["date_mod"].asString, FORMATTER),
                LocalDateTime.parse(jsonObject["date"].asString, FORMATTER),
                jsonObject["priority"].asInt,
                jsonObject["itilcategories_id"].asString,
                jsonObject["locations_id"].asString,
                jsonObject["users_id_recipient"].asString,
                jsonObject["users_id_lastupdater"].asString,
                "",
                "",
                jsonObject["requesttypes_id"].asString,
                ownerId == userGapp.userId,
                ownerId,
                jsonObject["slas_id_ttr"].asString ?: "",
                timeToResolve
            )

            // The Entity id is read only after userGapp.ticket has been replaced, so a failure in
            // date parsing above leaves the old ticket in place and returns nothing.
            return IdExtractor.extractId(jsonObject["links"].asJsonArray, "Entity", false)
        }
    }
}
