package app.cyravia.parse

import app.gapp.DataCache
import com.google.gson.JsonArray
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.Solution
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Parses the solution list JSON and merges entries into
 * [DataCache.events].
 */
class SolutionSync {

    companion object {

        private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        @Throws(Exception::class)
        fun loadSolutions(array: JsonArray) {
            for (i in 0 until array.size()) {
                val solution = array.get(i).asJsonObject

                // Only the first two links with rel "User" are kept, the first in firstUserId and
                // the second in secondUserId. An href such as ".../User/42" gives 42. An href
                // without "/User/" or with a non-numeric tail throws.
                val links = solution.getAsJsonArray("links")
                var firstUserId = 0
                var secondUserId = 0
                var counter = 0
                for (u in 0 until links.size()) {
                    if (links.get(u).asJsonObject.getAsJsonPrimitive("rel").asString
                            .equals("User", ignoreCase = true)
                    ) {
                        if (counter < 2) {
                            if (counter == 0) {
                                val href = links.get(u).asJsonObject.getAsJsonPrimitive("href").asString
                                firstUserId = href.substringAfter("/User/").toInt()
                            }
                            if (counter == 1) {
                                val href = links.get(u).asJsonObject.getAsJsonPrimitive("href").asString
                                secondUserId = href.substringAfter("/User/").toInt()
                            }
                            counter++

                            if (GLPIClass.priorityNames[firstUserId] == null
                                && !GLPIClass.integerIds.contains(firstUserId)
                            ) {
                                GLPIClass.integerIds.add(firstUserId)
                            }
                        }
                    }
                }

                var dateAprobado: LocalDateTime? = null
                // Missing, JSON null or unparsable date_approval and users_id_approval all leave
                // null instead of failing the entry.
                try {
                    dateAprobado = LocalDateTime
                        .parse(solution.getAsJsonPrimitive("date_approval")
                            .asString, formatter)
                } catch (ex: Exception) {
                    // Optional field
                }
                var aprobo: String? = null
                try {
                    aprobo = solution.getAsJsonPrimitive("users_id_approval").asString
                } catch (ex: Exception) {
                    // Optional field
                }

                // Required fields throw and abort the rest of the array. Entries already merged
                // stay in DataCache.events.
                val created = LocalDateTime
                    .parse(solution.getAsJsonPrimitive("date_creation")
                        .asString, formatter)
                val usersId = solution.getAsJsonPrimitive("users_id").asString
                val content = HtmlText.toSpanned(
                    solution.getAsJsonPrimitive("content").asString
                )
                val status = solution.getAsJsonPrimitive("status").asInt
                val id = solution.getAsJsonPrimitive("id").asInt
                val types = solution.getAsJsonPrimitive("solutiontypes_id").asString

                // The constructor takes secondUserId before firstUserId.
                val objSolution = Solution(
                    created, usersId, content, status, id, dateAprobado, aprobo,
                    secondUserId, types, firstUserId
                )

                // An equal entry already cached is replaced, so a re-sync refreshes it instead of
                // duplicating it. The followup and task loads fill the same list at the same time,
                // so the change holds DataCache's lock.
                synchronized(DataCache::class.java) {
                    if (DataCache.getEvents().contains(objSolution)) {
                        DataCache.getEvents().remove(objSolution)
                    }
                    DataCache.getEvents().add(objSolution)
                }
            }
        }
    }
}
