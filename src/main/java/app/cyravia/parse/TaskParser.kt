/*
 * Turns a JSON array of task objects into TaskTemplate entries in DataCache. parseTasks resets the
 * cache's templates and then, for each element, reads its fixed fields and parses the two
 * timestamps with the shared FORMATTER. It resolves category, technician, entity and technician
 * group through GlpiExpand.fromLinks against that element's links array, then adds the result.
 */
package app.cyravia.parse

import app.gapp.DataCache
import com.google.gson.JsonArray
import gal.tic.gapp.elementos.GlpiExpand
import gal.tic.gapp.elementos.TaskTemplate
import org.threeten.bp.LocalDateTime

class TaskParser {
    companion object {
        @JvmStatic
        fun parseTasks(array: JsonArray) {
            // The reset runs once before the loop, and the templates are then added in array
            // order.
            DataCache.resetTaskTemplates()
            for (task in array) {
                val jObj = task.asJsonObject
                // Only the value 1 counts as private; 0 or any other number gives false.
                val isPrivate = jObj["is_private"].asInt == 1
                val category = GlpiExpand.fromLinks(jObj["taskcategories_id"].asString, "TaskCategory", jObj["links"].asJsonArray)
                val duration = jObj["actiontime"].asInt
                val technician = GlpiExpand.fromLinks(jObj["users_id_tech"].asString, "User", jObj["links"].asJsonArray)
                val description = jObj["content"].asString
                // A value that does not match FORMATTER's pattern, such as one without seconds,
                // throws and stops the loop, and any templates already added stay in the cache.
                val createdAt = LocalDateTime.parse(jObj["date_creation"].asString, FORMATTER)
                val modifiedAt = LocalDateTime.parse(jObj["date_mod"].asString, FORMATTER)
                val entity = GlpiExpand.fromLinks(jObj["entities_id"].asString, "Entity", jObj["links"].asJsonArray)
                val name = jObj["name"].asString
                val comment = jObj["comment"].asString
                val id = jObj["id"].asInt
                val state = jObj["state"].asInt
                val techGroup = GlpiExpand.fromLinks(jObj["groups_id_tech"].asString, "Group", jObj["links"].asJsonArray)
                // The arguments are positional, so their order must match TaskTemplate's
                // constructor.
                DataCache.getTaskTemplates().add(TaskTemplate(isPrivate, category, duration, technician, description, createdAt, modifiedAt, entity, name, comment, id, state, techGroup))
            }
        }
    }
}
