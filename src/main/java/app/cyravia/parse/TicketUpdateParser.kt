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
            // Both ids stay 0 when the matching user field is "0", so ticket is 0 when no
            // recipient is set.
            var prop = 0
            var ticket = 0
            // The "and false" conditions keep the lookup of unknown users switched off
            if (jsonObject["users_id_lastupdater"].asString != "0") {
                prop = IdExtractor.extractId(jsonObject["links"].asJsonArray, "User", false)
                // Kotlin's infix `and` does not short-circuit, so the statusNames lookup still
                // runs even though the condition is always false.
                if ((gal.tic.gapp.controlador.GLPIClass.statusNames[prop] == null) and false) {
                    gal.tic.gapp.controlador.GLPIClass.integerIds.add(prop)
                }
            }
            if (jsonObject["users_id_recipient"].asString != "0") {
                ticket = IdExtractor.extractId(jsonObject["links"].asJsonArray, "User", prop != 0)
                if ((gal.tic.gapp.controlador.GLPIClass.statusNames[ticket] == null) and false) {
                    gal.tic.gapp.controlador.GLPIClass.integerIds.add(ticket)
                }
            }
            if (gal.tic.gapp.controlador.GLPIClass.integerIds.isNotEmpty() and false) {
                GappTasks.UserResolver.fetchUsers(gal.tic.gapp.controlador.GLPIClass.integerIds, userGapp, configGapp)
            }
            val contentRaw = jsonObject["content"].asString
            // Content that still holds escaped markup ("&lt;") goes through HtmlText.
            // Anything else is read directly as HTML in legacy mode (flag 0).
            val span = if (contentRaw.contains("&lt;")) HtmlText.toSpanned(contentRaw) else HtmlCompat.fromHtml(contentRaw, 0)
            // A missing, null or unparsable value, such as an all-zero date, becomes null instead
            // of failing the whole update.
            val timeToResolve = runCatching {
                val value = jsonObject["time_to_resolve"]
                if (value is JsonNull) null else LocalDateTime.parse(value.asString, FORMATTER)
            }.getOrNull()

            // This replaces the ticket on userGapp as a side effect. The return value is a
            // separate result.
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
                ticket == userGapp.userId,
                ticket,
                jsonObject["slas_id_ttr"].asString ?: "",
                timeToResolve
            )

            // The caller gets the Entity id found in links, not the ticket.
            return IdExtractor.extractId(jsonObject["links"].asJsonArray, "Entity", false)
        }
    }
}
