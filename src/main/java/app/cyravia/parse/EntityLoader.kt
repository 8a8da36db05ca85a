/*
 * Replaces the cached entity list with one Entity per JSON element, built from its id and name,
 * skipping any equal to one already added and sorting the list at the end.
 */
package app.cyravia.parse

import app.gapp.DataCache
import com.google.gson.JsonArray
import gal.tic.gapp.elementos.Entity

fun loadEntities(array : JsonArray) {
    DataCache.setEntities(ArrayList())
    for (entity in array) {
        val entityObj = entity.asJsonObject
        val glpiEntity = Entity(entityObj.getAsJsonPrimitive("id").asInt, entityObj.getAsJsonPrimitive("name").asString)
        if (!DataCache.getEntities().contains(glpiEntity)) {
            DataCache.getEntities().add(glpiEntity)
        }
    }
    DataCache.getEntities().sort()
}
