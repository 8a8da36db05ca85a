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
                val noticia = array.get(i) as JsonObject

                // Helpdesk users never receive private tasks, meaning any nonzero is_private. For
                // them a missing is_private throws.
                if (userGapp.isHelpdesk) {
                    val isPrivate = noticia.get("is_private").asInt
                    if (isPrivate != 0) continue
                }

                // User ids taken from the links
                var iU1 = 0
                var iU2 = 0

                val links = noticia.getAsJsonArray("links")
                // age counts User links. Only the first two are captured, into iU1 and iU2. An
                // href such as ".../User/7" gives 7. An href without "/User/" fails toInt.
                var age = 0
                for (u in 0 until links.size()) {
                    if (links.get(u).asJsonObject["rel"].asString
                            .equals("User", ignoreCase = true)
                    ) {
                        if (age == 0) {
                            iU1 = links.get(u).asJsonObject["href"].asString
                                .substringAfter("/User/").toInt()
                        }
                        if (age == 1) {
                            iU2 = links.get(u).asJsonObject["href"].asString
                                .substringAfter("/User/").toInt()
                        }
                        age++

                        if (GLPIClass.priorityNames[iU1] == null
                            && !GLPIClass.integerIds.contains(iU1)
                        ) {
                            GLPIClass.integerIds.add(iU1)
                        }
                    }
                }

                // "date" uses the local yyyy-MM-dd HH:mm:ss pattern. A missing required field or
                // an unparsable date throws and stops the remaining tasks.
                val date = LocalDateTime.parse(noticia["date"].asString, formatter)
                val usersId = noticia["users_id"].asString
                val usersIdTech = noticia["users_id_tech"].asString
                val actiontime = noticia["actiontime"].asInt
                val content = HtmlText.toSpanned(noticia["content"].asString)
                val isPrivateInt = noticia["is_private"].asInt
                val state = noticia["state"].asInt
                val id = noticia["id"].asInt
                val taskCategoryId = noticia["taskcategories_id"].asString

                val objNot = Task(
                    date, usersId, usersIdTech, actiontime, content,
                    isPrivateInt, state, id, taskCategoryId, iU1, iU2
                )

                // Parse begin / end dates
                val noteBegin = noticia["begin"]
                // begin and end are optional. Absent or JSON null leaves startDate/endDate unset.
                // They use TicketParser.fullFormatter, not the local pattern.
                if (noteBegin != null && noteBegin !is JsonNull) {
                    objNot.startDate = noteBegin.asString.let {
                        LocalDateTime.parse(it, TicketParser.fullFormatter)
                    }
                }
                val noteEnd = noticia["end"]
                if (noteEnd != null && noteEnd !is JsonNull) {
                    objNot.endDate = noteEnd.asString.let {
                        LocalDateTime.parse(it, TicketParser.fullFormatter)
                    }
                }

                // An equal cached entry is swapped for the new one, so repeated syncs keep one
                // copy with current data. The followup and solution loads fill the same list at the
                // same time, so the change holds DataCache's lock.
                synchronized(DataCache::class.java) {
                    if (DataCache.getEvents().contains(objNot)) {
                        DataCache.getEvents().remove(objNot)
                    }
                    DataCache.getEvents().add(objNot)
                }
            }
        }
    }
}
