/*
 * Models one link between two tickets, and the private constructor means instances come only from
 * parse. parse reads the link id, both ticket ids and names, and the relation code from a JSON
 * object. isFirstTicket and ticketFor let a caller that holds one ticket id find which side it is
 * on and which ticket is at the other end.
 */
package app.data.model

import com.google.gson.JsonObject

class TicketLink private constructor(
    val internalId: Int,
    val relation: RelationType,
    private val firstTicket: Pair<Int, String>,
    val secondTicket: Pair<Int, String>
) {
    fun isFirstTicket(id: Int) = firstTicket.first == id
    /**
     * Returns the opposite side. With first (7, "A") and second (9, "B"), ticketFor(7) gives (9,
     * "B"), and any other id, including 9 or an unknown one, gives (7, "A").
     */
    fun ticketFor(id: Int) = if (firstTicket.first == id) secondTicket else firstTicket

    enum class RelationType(val value: Int) { LINKED_TO(1), DUPLICATED(2), RELATIONSHIP(3) }

    companion object {
        @JvmStatic
        fun parse(json: JsonObject): TicketLink {
            val id = json["id"].asInt
            // The id is the last path segment of the first href, so ".../42" gives 42. A
            // non-numeric segment makes parseInt throw NumberFormatException.
            val firstId = Integer.parseInt(json["links"].asJsonArray[0].asJsonObject["href"].asString.substringAfterLast("/"))
            val firstName = json["tickets_id_1"].asString
            val firstTicket = Pair(firstId, firstName)
            val secondId = Integer.parseInt(json["links"].asJsonArray[1].asJsonObject["href"].asString.substringAfterLast("/"))
            val secondName = json["tickets_id_2"].asString
            val secondTicket = Pair(secondId, secondName)
            // Codes 1 and 2 map directly, and every other code becomes RELATIONSHIP.
            val relation = when (json["link"].asInt) {
                1 -> RelationType.LINKED_TO
                2 -> RelationType.DUPLICATED
                else -> RelationType.RELATIONSHIP
            }
            return TicketLink(id, relation, firstTicket, secondTicket)
        }
    }
}
