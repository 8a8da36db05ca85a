/*
 * Holds the shared date-time patterns and fills GLPIClass.tickets from a search response. The
 * top-level parseTickets clears the ticket list and takes the "data" array, or an empty one when
 * it is absent. It then builds one Ticket per element from its "Ticket."-prefixed fields, turning
 * the HTML content into styled text through HtmlText and the timestamps through FORMATTER. The
 * TicketParser object forwards to the same function for @JvmStatic callers and exposes the
 * formatters again under that name.
 */
package app.cyravia.parse

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.Ticket
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * The pattern has two-digit month, day, hour, minute and second fields; all three parsers in this
 * package read server timestamps with it.
 */
val FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
val dayMonthYearFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
val isoDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
val minuteFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * The same formatters and parser under the class name TicketParser. fullFormatter is FORMATTER in
 * the device time zone, so it also parses zoned date-times.
 */
object TicketParser {
    val formatter: DateTimeFormatter = FORMATTER
    val fullFormatter: DateTimeFormatter = FORMATTER.withZone(ZoneId.systemDefault())
    val isoDateFormatter: DateTimeFormatter = app.cyravia.parse.isoDateFormatter
    val minuteFormatter: DateTimeFormatter = app.cyravia.parse.minuteFormatter

    @JvmStatic
    fun parseTickets(array: JsonObject) = app.cyravia.parse.parseTickets(array)
}

/**
 * Two calls of this function cannot interleave their clear and add steps, but other code that
 * touches GLPIClass.tickets does not take this lock.
 */
@Synchronized
fun parseTickets(array: JsonObject) {
    GLPIClass.clearTickets()
    // getAsJsonArray gives null when the key is absent; the empty array then skips the loop and
    // leaves the list cleared.
    val dataArray = if (array.getAsJsonArray("data") == null) {
        JsonParser.parseString("[]").asJsonArray
    } else {
        array.getAsJsonArray("data")
    }
    for (ticketElement in dataArray) {
        val jObj = ticketElement.asJsonObject
        val id = jObj["Ticket.id"].asInt
        val status = jObj["Ticket.status"].asInt
        val type = jObj["Ticket.type"].asInt
        val name = jObj["Ticket.name"].asString
        // A missing or null entity name makes the read throw, and runCatching turns that into an
        // empty string.
        val entityName = runCatching { jObj["Ticket.Entity.completename"].asString }.getOrDefault("")
        val descriptionRaw = jObj["Ticket.content"].asString
        val description = HtmlText.toSpanned(descriptionRaw)
        val modifiedAt = LocalDateTime.parse(jObj["Ticket.date_mod"].asString, FORMATTER)
        val createdAt = LocalDateTime.parse(jObj["Ticket.date"].asString, FORMATTER)
        val priority = jObj["Ticket.priority"].asInt
        val slaNameElement = jObj["Ticket.SLA.name"]
        // A JSON null SLA name becomes an empty string.
        val slaName = if (slaNameElement is JsonNull) "" else slaNameElement.asString
        // An all-zero date means no deadline is set
        val deadline = if (jObj["Ticket.time_to_resolve"] is JsonNull) {
            null
        } else {
            val deadlineValue = jObj["Ticket.time_to_resolve"]
            if (deadlineValue.asString != "0000-00-00 00:00:00") {
                LocalDateTime.parse(jObj["Ticket.time_to_resolve"].asString, FORMATTER)
            } else {
                null
            }
        }
        // Only nine values are passed by position and two by name, so every other Ticket parameter
        // takes its default.
        GLPIClass.tickets.add(
            Ticket(
                id,
                status,
                type,
                name,
                entityName,
                description,
                modifiedAt,
                createdAt,
                priority,
                ttr_name = slaName,
                ttr = deadline
            )
        )
    }
}
