package app.cyravia.parse

import app.gapp.DataCache
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Task
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Parses the task list JSON and merges entries into
 * [DataCache.events], converting the HTML content to text.
 */
class TaskSync {

    companion object {

        private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        @Throws(Exception::class)
        fun loadTasks(array: JsonArray, userGapp: GlpiUser) {
            for (i in 0 until array.size()) {
                val row = array.get(i) as JsonObject

                // Helpdesk users never receive private tasks, meaning any nonzero is_private. For
                // them a missing is_private throws.
                if (userGapp.isHelpdesk) {
                    val isPrivate = row.get("is_private").asInt
                    if (isPrivate != 0) continue
                }

                // User ids taken from the links
                var firstUserId = 0
                var secondUserId = 0

                val links = row.getAsJsonArray("links")
                // userLinks counts User links. Only the first two are captured, into firstUserId
                // and secondUserId. An href such as ".../User/7" gives 7. An href without "/User/"
                // fails toInt.
                var userLinks = 0
                for (u in 0 until links.size()) {
                    if (links.get(u).asJsonObject["rel"].asString
                            .equals("User", ignoreCase = true)
                    ) {
                        if (userLinks == 0) {
                            firstUserId = links.get(u).asJsonObject["href"].asString
                                .substringAfter("/User/").toInt()
                        }
                        if (userLinks == 1) {
                            secondUserId = links.get(u).asJsonObject["href"].asString
                                .substringAfter("/User/").toInt()
                        }
                        userLinks++

                        if (GLPIClass.priorityNames[firstUserId] == null
                            && !GLPIClass.integerIds.contains(firstUserId)
                        ) {
                            GLPIClass.integerIds.add(firstUserId)
                        }
                    }
                }

                // "date" uses the local yyyy-MM-dd HH:mm:ss pattern. A missing required field or
                // an unparsable date throws and stops the remaining tasks.
                val date = LocalDateTime.parse(row["date"].asString, formatter)
                val usersId = row["users_id"].asString
                val usersIdTech = row["users_id_tech"].asString
                val actiontime = row["actiontime"].asInt
                val content = HtmlText.toSpanned(row["content"].asString)
                val isPrivateInt = row["is_private"].asInt
                val state = row["state"].asInt
                val id = row["id"].asInt
                val taskCategoryId = row["taskcategories_id"].asString

                val task = Task(
                    date, usersId, usersIdTech, actiontime, content,
                    isPrivateInt, state, id, taskCategoryId, firstUserId, secondUserId
                )

                // Parse begin / end dates
                val begin = row["begin"]
                // begin and end are optional. Absent or JSON null leaves startDate/endDate unset.
                // They use TicketParser.fullFormatter, not the local pattern.
                if (begin != null && begin !is JsonNull) {
                    task.startDate = begin.asString.let {
                        LocalDateTime.parse(it, TicketParser.fullFormatter)
                    }
                }
                val end = row["end"]
                if (end != null && end !is JsonNull) {
                    task.endDate = end.asString.let {
                        LocalDateTime.parse(it, TicketParser.fullFormatter)
                    }
                }

                // An equal cached entry is swapped for the new one, so repeated syncs keep one
                // copy with current data. The followup and solution loads fill the same list at the
                // same time, so the change holds DataCache's lock.
                synchronized(DataCache::class.java) {
                    if (DataCache.getEvents().contains(task)) {
                        DataCache.getEvents().remove(task)
                    }
                    DataCache.getEvents().add(task)
                }
            }
        }
    }
}
