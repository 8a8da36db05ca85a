/*
 * Turns a ticket's history JSON array into entries compared by id. Each "name (id)" user field is
 * split, and the modification date is parsed with the minute formatter. A date kept between items
 * decides showTime, so the result depends on the array's order.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeMarker
import app.cyravia.parse.TicketParser
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import org.threeten.bp.LocalDateTime

/**
 * Almacena la información de una entrada histórica de un ticket.
 * Ordenado por id.
 */
@RuntimeMarker
class HistoryEntry(
    val id: Int,
    val date: LocalDateTime,
    val showTime: Boolean,
    val userId: Int,
    val userName: String,
    val field: String,
    val update: String,
) : Comparable<HistoryEntry> {

    override fun compareTo(other: HistoryEntry) = id.compareTo(other.id)

    companion object {

        // Date of the item parsed just before, shared by all calls; each parse starts and ends
        // with it at MIN.
        private var prevDate: LocalDateTime = LocalDateTime.MIN

        fun parseList(historyArray: JsonArray): ArrayList<HistoryEntry> {
            val output = arrayListOf<HistoryEntry>()
            for (jsonElement: JsonElement in historyArray) {
                val obj = jsonElement.asJsonObject
                val rawUserName = obj["user_name"].asString
                var userName = ""
                var userId = 0
                if (rawUserName.isNotBlank()) {
                    // user_name tiene el formato "nombre (id)"
                    userName = rawUserName.substringBefore("(")
                    // Without brackets or a number, substring or toInt throws and the id stays 0.
                    try {
                        val beginIndex = rawUserName.indexOf("(") + 1
                        val endIndex = rawUserName.indexOf(")")
                        userId = rawUserName.substring(beginIndex, endIndex).toInt()
                    } catch (_: Exception) {
                    }
                }
                val date = LocalDateTime.parse(obj["date_mod"].asString, TicketParser.minuteFormatter)
                // showTime is true only when this date is earlier than the previous item's. The
                // first item is compared with MIN, so its value is false.
                output.add(
                    HistoryEntry(
                        obj["id"].asInt,
                        date,
                        date.isBefore(prevDate),
                        userId,
                        userName,
                        obj["field"].asString,
                        obj["change"].asString,
                    )
                )
                prevDate = date
            }
            prevDate = LocalDateTime.MIN
            return output
        }
    }
}
